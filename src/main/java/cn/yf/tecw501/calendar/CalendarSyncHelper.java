/*
 * Creates a local calendar in the Android Calendar provider by building column values from an
 * account and inserting them through a URI marked as a sync-adapter call. A static flag that any
 * caller can set records a sync state.
 */
package cn.yf.tecw501.calendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

public class CalendarSyncHelper {

	private Context mContext;
	/**
	 * Static, so one value is shared by every instance; here only setSyncState changes it.
	 */
	public static boolean isSynced = false;

	public CalendarSyncHelper(Context context) {
		mContext = context;
	}

	/**
	 * Returns the new calendar row's URI from the resolver; the provider lets only sync adapters
	 * create calendars, hence the special URI.
	 */
	public Uri addLocalCalendar(Account account, ContentResolver resolver) {
		// Get content values for new calendar
		ContentValues cv = buildContentValues(account);

		// Build Uri to create a corresponding calendar
		Uri calUri = buildCalUri();

		// Insert the calendar
		return resolver.insert(calUri, cv);
	}

	private static ContentValues buildContentValues(Account account) {
		String intName = account.name;
		// Internal name stays the account name, while the display name gets the prefix, so "work"
		// shows as "priv_work".
		String dispName = appendLocalCalendarName(intName);
		// set calendar values
		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME, account.name);
		cv.put(Calendars.ACCOUNT_TYPE, account.type);
		cv.put(Calendars.NAME, intName); 
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, dispName); 
		// Owner access lets the calendar's events be read and edited.
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		cv.put(Calendars.OWNER_ACCOUNT, "private"); 
		cv.put(Calendars.VISIBLE, 1);
		cv.put(Calendars.SYNC_EVENTS, 1); 

		return cv;
	}
	
	/**
	 * These query parameters name the caller as a sync adapter for account "private" of the local
	 * account type.
	 */
	private static Uri buildCalUri() {
		// insert as a sync adapter into the local "private" account
		return Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "private")
				// LOCAL
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
				.build();        			                
	}
	
	public static String appendLocalCalendarName(String accountName) {
		return "priv_" + accountName;
	}
	
	public static void setSyncState(boolean state) {
		isSynced = state;
	}
}
