/*
 * Checks the phone-side sync services in Robolectric. Rows inserted into the phone's contacts and
 * SMS providers must reach a connected WatchStandIn, and contacts must also be readable through
 * the app's contactslite provider. The calendar helper must add a local calendar row, and command
 * numbers must map to feature names. Each test registers TableProvider under the real authority
 * before connecting the watch and inserting. It then polls with waitFor, because forwarding to the
 * watch happens off the test thread.
 */
package cn.yf.tecw501.services;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony.Sms;

import cn.yf.tecw501.calendar.CalendarSyncHelper;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.devicemanager.Commands;
import cn.yf.tecw501.host.TableProvider;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static cn.yf.tecw501.SyncTestSupport.connectWatch;
import static cn.yf.tecw501.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Builds ContentValues from alternating key and value arguments, so the count must be even.
	 * Long and Integer values keep their type; every other value is cast to String, which throws
	 * for any other type.
	 */
	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Long) {
				v.put((String) kv[i], (Long) kv[i + 1]);
			} else if (kv[i + 1] instanceof Integer) {
				v.put((String) kv[i], (Integer) kv[i + 1]);
			} else {
				v.put((String) kv[i], (String) kv[i + 1]);
			}
		}
		return v;
	}

	@Test
	public void contactsReachWatchAndMidProvider() throws Exception {
		Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
		WatchStandIn watch = connectWatch();
		resolver.insert(Phone.CONTENT_URI, values(Phone.DISPLAY_NAME, "Ann", Phone.NUMBER, "555", Phone.TYPE, 2));
		waitFor("first contact", () -> !watch.records("CONTACTSLITE").isEmpty());
		// After the clear, the lists received for Bob's insert alone must hold both contacts. So
		// each change sends the whole contact list again, not only the new row.
		watch.clearReceived();
		resolver.insert(Phone.CONTENT_URI, values(Phone.DISPLAY_NAME, "Bob", Phone.NUMBER, "777"));
		waitFor("both contacts", () -> !watch.records("CONTACTSLITE").isEmpty());
		List<Projo> sent = watch.records("CONTACTSLITE");
		assertEquals(2, sent.size());
		assertEquals("Ann", sent.get(0).get(Phone.DISPLAY_NAME));
		assertEquals("555", sent.get(0).get(Phone.NUMBER));
		// TYPE was inserted as 2 but reads back as null from the forwarded record: only name and
		// number are carried.
		assertEquals(null, sent.get(0).get(Phone.TYPE));
		assertEquals("777", sent.get(1).get(Phone.NUMBER));

		Uri mid = Uri.parse("content://cn.yf.tecw501.contactslite");
		Cursor c = resolver.query(mid, null, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Bob", c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));
		// Inserting into and deleting from contactslite both throw, so callers can only read it;
		// update is not checked here.
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(mid, values(Phone.NUMBER, "1")));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(mid, null, null));
	}

	@Test
	public void smsReachesWatch() throws Exception {
		Robolectric.setupContentProvider(TableProvider.class, "sms");
		WatchStandIn watch = connectWatch();
		resolver.insert(Sms.CONTENT_URI, values(Sms.ADDRESS, "555", Sms.BODY, "hi", Sms.DATE, 1234L, Sms.TYPE, 1));
		waitFor("the message", () -> !watch.records("SMS").isEmpty());
		Projo sms = watch.records("SMS").get(0);
		assertEquals("555", sms.get(Sms.ADDRESS));
		assertEquals("hi", sms.get(Sms.BODY));
		assertEquals(1234L, sms.get(Sms.DATE));
		// TYPE went in as the Integer 1 and comes back as 1L, so the forwarded record holds it as
		// a long.
		assertEquals(1L, sms.get(Sms.TYPE));
	}

	@Test
	public void calendarHelperAddsLocalCalendar() {
		TableProvider cal = Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
		Uri uri = new CalendarSyncHelper(RuntimeEnvironment.getApplication())
				.addLocalCalendar(new Account("alice", "com.example"), resolver);
		// The id is 1 because TableProvider appends its row count after adding the row. The
		// expected Uri has no query because TableProvider strips it, although the insert Uri
		// carried one, as the next asserts show.
		assertEquals(Uri.parse("content://com.android.calendar/calendars/1"), uri);
		ContentValues row = cal.rows.get(0);
		assertEquals("alice", row.getAsString(Calendars.NAME));
		assertEquals("priv_alice", row.getAsString(Calendars.CALENDAR_DISPLAY_NAME));
		assertEquals("true", cal.lastInsertUri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
		assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, cal.lastInsertUri.getQueryParameter(Calendars.ACCOUNT_TYPE));
	}

	@Test
	public void deviceCommandFeatures() {
		assertEquals("weather", Commands.getCmdFeature(1));
		assertEquals("calllog", Commands.getCmdFeature(5));
		assertEquals("time", Commands.getCmdFeature(6));
		assertEquals("battery", Commands.getCmdFeature(7));
		// Numbers without a feature of their own, such as 3 and 0, fall back to DEVICE.
		assertEquals("DEVICE", Commands.getCmdFeature(3));
		assertEquals("DEVICE", Commands.getCmdFeature(0));
	}
}
