/*
 * Tests LanguageService, which the app starts at launch. Once it is created with a watch
 * connected, it sends an init record and the phone's locale under languagesync. Later locale
 * changes send the default Locale's language, region and variant. DefaultSyncManager's feature
 * switch stops and starts the service.
 */
package cn.yf.tecw501.languagesync;

import android.app.Application;
import android.content.Intent;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import static cn.yf.tecw501.SyncTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageSyncTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void localeChangeSendsTheLocale() throws Exception {
		// The app started a service during startup, aimed at its own package; that intent is
		// reused below to create LanguageService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName(), started.getPackage());
		WatchStandIn watch = connectWatch();
		Robolectric.buildService(LanguageService.class, started).create();
		// the init record, then the locale the service sends for state 12
		waitFor("the service's locale", () -> watch.records("languagesync").size() == 2);
		// Dropping the two startup records means only what the later broadcasts cause is counted.
		watch.clearReceived();

		Locale.setDefault(Locale.GERMAN);
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		// A three-part locale checks that region and variant reach the record along with the
		// language.
		Locale.setDefault(new Locale("fr", "CA", "x"));
		// A STATE_CHANGE broadcast with extra_state 10 comes between the two locale changes.
		app.sendBroadcast(new Intent("receiver.action.STATE_CHANGE").putExtra("extra_state", 10));
		settle();
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		waitFor("the locale record", () -> !watch.records("languagesync").isEmpty());
		settle();
		List<Projo> sent = watch.records("languagesync");
		// Exactly one record arrives after clearing, and it carries the locale that was current at
		// the second locale change.
		assertEquals(1, sent.size());
		assertEquals("fr", sent.get(0).get(LanguageColumn.language));
		assertEquals("CA", sent.get(0).get(LanguageColumn.region));
		assertEquals("x", sent.get(0).get(LanguageColumn.variant));
	}

	@Test
	public void featureSwitchStopsAndStartsTheService() {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		// Clearing the startup intent makes the next started service the one that the switch
		// causes.
		shadowOf(app).clearStartedServices();
		manager.featureStateChange("languagesync", false);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(LanguageService.class.getName(),
				app.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
		assertFalse(manager.isFeatureEnabled("languagesync"));

		manager.featureStateChange("languagesync", true);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LanguageService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		assertTrue(manager.isFeatureEnabled("languagesync"));
	}
}
