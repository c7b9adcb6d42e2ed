/*
 * Robolectric tests that drive the settings screens as a user would and check the effects on
 * preferences, notifications, feature flags and records received by WatchStandIn. Screens are
 * opened through their launcher entries, and the main looper is idled after every tap so listeners
 * and dialogs have run. Reflection reads private fields where a preference or state has no public
 * accessor.
 */
package cn.yf.tecw501;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import cn.yf.tecw501.camera.CameraModule;
import cn.yf.tecw501.data.ModeSendCmd;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;
import cn.yf.tecw501.generalsettings.GeneralsettingsColumn;
import cn.yf.tecw501.generalsettings.OtaUrlSettings;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import static cn.yf.tecw501.SyncTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DefaultSyncManager manager = DefaultSyncManager.getDefault();

	private static <T extends PreferenceActivity> T open(Class<T> c) {
		T a = launch(c);
		// Idling runs the work the activity posted during setup before the test inspects its
		// preferences.
		idle();
		return a;
	}

	/** Taps the preference's row in the screen's list. */
	private static void tap(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with findPreference, so the key must name a preference
			// listed on this screen.
			if (list.getAdapter().getItem(i) == a.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	/**
	 * Only fields declared on the object's own class are found; an inherited field throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Registers a package with the given label whose receiver handles ACTION_MEDIA_BUTTON in the
	 * shadow package manager.
	 */
	private void player(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName receiver = new ComponentName(pkg, pkg + ".Button");
		pm.addReceiverIfNotPresent(receiver);
		pm.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	@Test
	public void musicPlayerChoice() {
		// With no media-button receivers installed, the screen has no music choice at all.
		assertNull(open(Settings.class).findPreference("rc_music_key_values"));

		player("com.google.android.music", "Play Music");
		player("com.miui.player", "Mi Music");
		player("org.example.player", "Other Player");
		// Opened again after the installs so the screen is built with the three packages present.
		Settings s = open(Settings.class);
		ListPreference rc = (ListPreference) s.findPreference("rc_music_key_values");
		// The third package is expected to be left out. Comparing sets ignores the order of the
		// entries.
		assertEquals(new HashSet<>(Arrays.asList("Play Music", "Mi Music")),
				new HashSet<>(Arrays.asList((CharSequence[]) rc.getEntries())));
		// Before any choice is made, the summary is expected to show Play Music.
		assertEquals("Play Music", rc.getSummary());

		tap(s, "rc_music_key_values");
		// The item index is looked up by package value, so the test does not depend on entry
		// order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(rc.findIndexOfValue("com.miui.player"));
		idle();
		// The choice is stored in remote_music_propties with both the package name and the label.
		SharedPreferences p = app.getSharedPreferences("remote_music_propties", 0);
		assertEquals("com.miui.player", p.getString("packagename", null));
		assertEquals("Mi Music", p.getString("appName", null));
		assertEquals("Mi Music", rc.getSummary());

		// A new screen must read the summary back from the stored preferences.
		assertEquals("Mi Music", open(Settings.class).findPreference("rc_music_key_values").getSummary());
	}

	@Test
	public void timeoutNotificationFollowsTheSwitch() throws Exception {
		Settings s = open(Settings.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The switch toggles: after this first tap a disconnect posts one notification, and after
		// the second tap it posts none.
		tap(s, "notification_settings");
		connectWatch().disconnect();
		// Waits until getState returns 10, the value SyncLinkTest reads before the first
		// connection.
		waitFor("the link to clear", () -> manager.getState() == 10);
		assertEquals(1, shadowOf(nm).size());
		assertEquals(app.getString(R.string.watch_disconnected), shadowOf(nm).getAllNotifications()
				.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Cleared so the second round counts only notifications posted after the switch is flipped
		// back.
		nm.cancelAll();
		tap(s, "notification_settings");
		connectWatch().disconnect();
		waitFor("the link to clear", () -> manager.getState() == 10);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void cameraPreviewSetting() {
		Settings s = open(Settings.class);
		// The first tap is expected to turn the camera window off, so it starts enabled. The
		// manager's flag and CameraModule must agree after each tap.
		tap(s, "camera_window_settings");
		assertFalse(manager.isFeatureEnabled("camera_window_settings"));
		assertFalse(CameraModule.getWindowSetting());
		tap(s, "camera_window_settings");
		assertTrue(manager.isFeatureEnabled("camera_window_settings"));
		assertTrue(CameraModule.getWindowSetting());
	}

	@Test
	public void modeCommandReachesTheWatch() throws Exception {
		Settings s = open(Settings.class);
		WatchStandIn watch = connectWatch();
		// The change listener of the private mMode preference is called directly instead of going
		// through its dialog.
		ListPreference mode = (ListPreference) field(s, "mMode");
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
		// The record is sent on the link's threads, so the test polls instead of asserting at
		// once.
		waitFor("the mode record", () -> !watch.records("SYSTEM").isEmpty());
		Projo cmd = watch.records("SYSTEM").get(0);
		assertEquals(ProjoType.CMD, cmd.getType());
		assertEquals(2, cmd.get(ModeSendCmd.ModeSendColumn.mode));
		// field returns a boxed value, so this compares through assertEquals(Object, Object) with
		// the boxed 2.
		assertEquals(2, field(manager, "mMode"));
	}

	@Test
	public void otaUrlEditAndSync() throws Exception {
		OtaUrlSettings o = open(OtaUrlSettings.class);
		WatchStandIn watch = connectWatch();
		String url = "http://localhost:9000/";
		// Tapping opens the EditTextPreference dialog; the text is then set and the positive
		// button pressed, as a user would.
		tap(o, "ota_url_pref");
		EditTextPreference pref = (EditTextPreference) o.findPreference("ota_url_pref");
		pref.getEditText().setText(url);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Saving the URL alone is expected to send one GENERAL record.
		waitFor("the URL record", () -> watch.records("GENERAL").size() == 1);
		assertEquals(url, pref.getTitle());

		// The sync entry sends the same URL again, which makes the second record.
		tap(o, "sync_ota_url");
		waitFor("the synced URL", () -> watch.records("GENERAL").size() == 2);
		for (Projo r : watch.records("GENERAL")) {
			// Both records must carry the same setings_type value and the saved URL.
			assertEquals(40, r.get(GeneralsettingsColumn.setings_type));
			assertEquals(url, r.get(GeneralsettingsColumn.setings_data));
		}
	}
}
