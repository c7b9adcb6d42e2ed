/*
 * Tests the notifier. NotificationService forwards accessibility notification events to the watch
 * as NOTIFIER records, filtered by pref_mode and pref_package_list in the shared preferences.
 * NotificationActivity loads installed apps and saves the mode and selection on finish. Opened
 * with a plug-in edit intent, it instead returns a settings bundle; the fire receiver writes such
 * a bundle to the same preferences. NotificationTest posts mock notifications that reach the watch
 * as test records. Each screen checks whether the accessibility service is enabled before offering
 * anything.
 */
package cn.yf.tecw501.notifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import cn.yf.tecw501.R;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.notifier.test.NotificationTest;
import cn.yf.tecw501.watch.WatchStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.yf.tecw501.SyncTestSupport.connectWatch;
import static cn.yf.tecw501.SyncTestSupport.idle;
import static cn.yf.tecw501.SyncTestSupport.launch;
import static cn.yf.tecw501.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
	/**
	 * Prefix of the plug-in host's actions and extras; it is joined below with
	 * action.EDIT_SETTING, action.FIRE_SETTING, extra.BUNDLE, extra.BREADCRUMB and extra.BLURB.
	 */
	private static final String LOCALE = "com.twofortyfouram.locale.intent.";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The file the notifier reads pref_mode and pref_package_list from and the filter screen saves
	 * to.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("cn.yf.tecw501_preferences", Context.MODE_PRIVATE);

	private void enableService() {
		// Turns accessibility on with NotificationService listed; the screens check this before
		// showing their lists and mock buttons instead of a warning.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"cn.yf.tecw501/cn.yf.tecw501.notifier.NotificationService");
	}

	/**
	 * The label comes from nonLocalizedLabel, so loadLabel returns the given text with its letter
	 * case, which the sorting check needs.
	 */
	private void install(String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.name = label;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/**
	 * The plug-in bundle: type, mode and the package list as one string.
	 */
	private static Bundle bundle(int type, int mode, String packages) {
		Bundle b = new Bundle();
		b.putInt("cn.yf.tecw501.INT_TYPE", type);
		b.putInt("cn.yf.tecw501.INT_MODE", mode);
		b.putString("cn.yf.tecw501.STRING_PACKAGE_LIST", packages);
		return b;
	}

	private static ApplicationAdapter loaded(Activity a) {
		ListView list = a.findViewById(R.id.package_list);
		// The screen sets the adapter only once its app list has loaded, so waiting for the
		// adapter means waiting for the load.
		waitFor("apps to load", () -> list.getAdapter() != null);
		return (ApplicationAdapter) list.getAdapter();
	}

	private static void post(NotificationService service, String pkg, Notification n) {
		// A toast arrives as this same event with no Notification attached; the idle afterwards
		// lets any forwarding the service queued run.
		AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setParcelableData(n);
		service.onAccessibilityEvent(e);
		idle();
	}

	@Test
	public void serviceForwardsWhatTheModeLetsThrough() throws Exception {
		WatchStandIn watch = connectWatch();
		waitFor("init", () -> watch.modules().contains("NOTIFIER"));
		watch.clearReceived();
		// The service is created directly. Preference changes below take effect on the next event
		// without recreating it.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		Notification n = new Notification.Builder(app).setSmallIcon(R.drawable.message)
				.setContentTitle("Ann").setContentText("Hello").build();
		List<Projo> got = watch.records("NOTIFIER");

		// Mode 2 forwards only listed packages: com.other is dropped, the toast event is ignored
		// and only com.chat reaches the watch.
		prefs.edit().putInt("pref_mode", 2).putString("pref_package_list", "com.x,com.chat").commit();
		post(service, "com.other", n);
		post(service, "com.chat", null);	// a toast: no Notification
		post(service, "com.chat", n);
		waitFor("INCLUDE", () -> watch.records("NOTIFIER").size() == 1);
		Projo p = watch.records("NOTIFIER").get(0);
		assertEquals(NotificationConstants.TAG_NOTIFICATION_SEND, p.get(NotificationColumn.tag));
		assertEquals("INGENIC_ALERT", p.get(NotificationColumn.message_type));
		assertEquals(app.getString(R.string.app_name), p.get(NotificationColumn.sender));
		assertEquals("com.chat", p.get(NotificationColumn.package_name));
		assertTrue((Long) p.get(NotificationColumn.time) > 0);
		// notification_data is a JSON array string with one object holding the notification's
		// title and body.
		JSONArray data = new JSONArray((String) p.get(NotificationColumn.notification_data));
		assertEquals(1, data.length());
		assertEquals("Ann", data.getJSONObject(0).getString("title"));
		assertEquals("Hello", data.getJSONObject(0).getString("body"));

		// Mode 1 is the reverse: the listed com.chat is dropped and com.other goes out.
		prefs.edit().putInt("pref_mode", 1).commit();
		post(service, "com.chat", n);
		post(service, "com.other", n);
		waitFor("EXCLUDE", () -> watch.records("NOTIFIER").size() == 2);
		assertEquals("com.other", watch.records("NOTIFIER").get(1).get(NotificationColumn.package_name));

		// Mode 0 sends nothing. The com.third record that follows the switch back to 1 proves the
		// com.other post in between was dropped, not just late.
		prefs.edit().putInt("pref_mode", 0).commit();
		post(service, "com.other", n);
		prefs.edit().putInt("pref_mode", 1).commit();
		post(service, "com.third", n);
		waitFor("OFF", () -> watch.records("NOTIFIER").size() == 3);
		assertEquals("com.third", watch.records("NOTIFIER").get(2).get(NotificationColumn.package_name));
	}

	@Test
	public void filterScreenLoadsSavesClearsAndOpensSettings() {
		NotificationActivity off = launch(NotificationActivity.class);
		// Without the accessibility service, the screen asks for it and disables the app list.
		assertEquals(View.VISIBLE, off.findViewById(R.id.accessibility_ask).getVisibility());
		assertFalse(off.findViewById(R.id.package_list).isEnabled());

		install("com.zeta", "Zeta");
		install("com.alpha", "alpha");
		// Only the old excludeMode flag is saved here; the screen must show it as EXCLUDE, and
		// finish() must remove the key.
		prefs.edit().putString("pref_package_list", "com.zeta").putBoolean("excludeMode", true).commit();
		enableService();
		NotificationActivity a = launch(NotificationActivity.class);
		assertEquals(View.GONE, a.findViewById(R.id.accessibility_ask).getVisibility());
		assertEquals(NotificationConstants.Mode.EXCLUDE.ordinal(), ((Spinner) a.findViewById(R.id.mode_spinner)).getSelectedItemPosition());
		ApplicationAdapter adapter = loaded(a);
		List<String> labels = new ArrayList<String>();
		int alpha = -1, zeta = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Labels are lowercased before comparing, so the order is checked without regard to
			// case: alpha must come before Zeta.
			labels.add(adapter.getItem(i).loadLabel(app.getPackageManager()).toString().toLowerCase());
			if (adapter.getItem(i).packageName.equals("com.alpha"))
				alpha = i;
			if (adapter.getItem(i).packageName.equals("com.zeta"))
				zeta = i;
		}
		List<String> sorted = new ArrayList<String>(labels);
		sorted.sort(null);
		assertEquals(sorted, labels);
		assertTrue(labels.contains("zeta"));
		ListView list = a.findViewById(R.id.package_list);
		// Only the saved package, com.zeta, starts out checked.
		assertTrue(((CheckBox) adapter.getView(zeta, null, list).findViewById(R.id.chk)).isChecked());
		assertFalse(((CheckBox) adapter.getView(alpha, null, list).findViewById(R.id.chk)).isChecked());

		// The select_all item asks for confirmation first; after the positive button the selection
		// is empty.
		shadowOf(a).clickMenuItem(R.id.select_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(adapter.mSelectedList.isEmpty());

		// Clicking a row selects its package, and spinner position 2 picks mode 2.
		adapter.getView(alpha, null, list).performClick();
		((Spinner) a.findViewById(R.id.mode_spinner)).setSelection(2);
		idle();
		shadowOf(a).clickMenuItem(R.id.settings);
		// The settings menu item opens the app's Settings screen.
		assertEquals(cn.yf.tecw501.Settings.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Finishing saves the new mode and list and removes excludeMode.
		a.finish();
		assertEquals(2, prefs.getInt("pref_mode", -1));
		assertEquals("com.alpha", prefs.getString("pref_package_list", null));
		assertFalse(prefs.contains("excludeMode"));
	}

	@Test
	public void pluginEditReturnsBundleAndBackCancels() {
		enableService();
		install("com.alpha", "alpha");
		// An edit intent carrying type 1, mode 2 and com.alpha, plus a breadcrumb for the title.
		Intent edit = new Intent(LOCALE + "action.EDIT_SETTING").setClass(app, NotificationActivity.class)
				.putExtra(LOCALE + "extra.BUNDLE", bundle(1, 2, "com.alpha"))
				.putExtra(LOCALE + "extra.BREADCRUMB", "Host");
		NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, edit).setup().get();
		// The bundle's list is selected once the apps load, and the spinner shows mode 2 after
		// idling.
		assertEquals(Arrays.asList("com.alpha"), loaded(a).mSelectedList);
		idle();
		assertEquals(2, ((Spinner) a.findViewById(R.id.mode_spinner)).getSelectedItemPosition());
		// The title joins the breadcrumb and the screen's label with " > ".
		assertEquals("Host > " + app.getString(R.string.notifier_filter_label), a.getTitle().toString());
		a.finish();
		// Finishing returns OK with a rebuilt bundle: the chosen mode and list, the SETTINGS type,
		// a version code and a blurb naming the mode.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		Bundle b = result.getBundleExtra(LOCALE + "extra.BUNDLE");
		assertEquals(2, b.getInt("cn.yf.tecw501.INT_MODE"));
		assertEquals("com.alpha", b.getString("cn.yf.tecw501.STRING_PACKAGE_LIST"));
		assertEquals(NotificationConstants.Type.SETTINGS.ordinal(), b.getInt("cn.yf.tecw501.INT_TYPE"));
		assertTrue(b.containsKey("cn.yf.tecw501.INT_VERSION_CODE"));
		assertEquals("INCLUDE", result.getStringExtra(LOCALE + "extra.BLURB"));

		NotificationActivity back = Robolectric.buildActivity(NotificationActivity.class, edit).setup().get();
		loaded(back);
		// Back cancels the edit, and no result intent is set.
		back.onBackPressed();
		back.finish();	// the phone finishes the screen after back; Robolectric only marks it
		assertTrue(back.isCanceled());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertNull(shadowOf(back).getResultIntent());
	}

	@Test
	public void fireReceiverAppliesSettingsBundleOnly() {
		// A fire broadcast with type 1 writes mode 1 and com.chat to preferences and sets
		// pref_tasker_set, which makes the filter screen show its warning.
		app.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING")
				.putExtra(LOCALE + "extra.BUNDLE", bundle(1, 1, "com.chat")));
		idle();
		assertEquals(1, prefs.getInt("pref_mode", -1));
		assertEquals("com.chat", prefs.getString("pref_package_list", null));
		assertTrue(prefs.getBoolean("pref_tasker_set", false));
		NotificationActivity a = launch(NotificationActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.warn_tasker).getVisibility());

		// A type 0 bundle is not applied: both preferences keep the values from the first bundle.
		app.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING")
				.putExtra(LOCALE + "extra.BUNDLE", bundle(0, 2, "com.x")));
		idle();
		assertEquals(1, prefs.getInt("pref_mode", -1));
		assertEquals("com.chat", prefs.getString("pref_package_list", null));
	}

	@Test
	public void testScreenSendsEachMockToTheWatch() throws Exception {
		NotificationTest off = launch(NotificationTest.class);
		// With the service off, only the warning button shows and the mock buttons are hidden.
		assertEquals(View.VISIBLE, off.findViewById(R.id.notifer_service_warn_btn).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.sms_notification_btn).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.email_notification_btn).getVisibility());

		enableService();
		WatchStandIn watch = connectWatch();
		waitFor("init", () -> watch.modules().contains("NOTIFIER"));
		watch.clearReceived();
		NotificationTest t = launch(NotificationTest.class);
		assertEquals(View.VISIBLE, t.findViewById(R.id.sms_notification_btn).getVisibility());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Button i posts a mock notification titled titles[i], which the watch receives as a test
		// record from packages[i].
		String[] packages = { "com.android.mms", "com.google.android.gm", "com.android.phone" };
		int[] buttons = { R.id.sms_notification_btn, R.id.email_notification_btn, R.id.call_notification_btn };
		int[] titles = { R.string.mock_sms_notification_title, R.string.mock_email_notification_title,
				R.string.mock_call_notification_title };
		for (int i = 0; i < 3; i++) {
			t.findViewById(buttons[i]).performClick();
			idle();
			// The notification the button posted carries the mock title.
			assertEquals(app.getString(titles[i]), shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
			// A final copy of the expected count, so the lambda can use it.
			int n = i + 1;
			waitFor("mock " + i, () -> watch.records("NOTIFIER").size() == n);
			Projo p = watch.records("NOTIFIER").get(i);
			assertEquals(NotificationConstants.TAG_NOTIFICATION_TEST, p.get(NotificationColumn.tag));
			assertEquals(packages[i], p.get(NotificationColumn.package_name));
			// The record's JSON data contains the mock title text.
			assertTrue(((String) p.get(NotificationColumn.notification_data)).contains(app.getString(titles[i])));
		}
	}
}
