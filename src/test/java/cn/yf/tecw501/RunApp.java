package cn.yf.tecw501;

import android.preference.PreferenceScreen;

import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: SyncApp from the manifest, the launcher
 * screen opened and the watch stand-in connected. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		System.out.println("Launcher screen: " + settings.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			System.out.println("  preference: " + screen.getPreference(i).getTitle());
		}
		WatchStandIn watch = SyncTestSupport.connectWatch();
		SyncTestSupport.settle();
		System.out.println("Watch connected; link state " + DefaultSyncManager.getDefault().getState());
		System.out.println("Records the watch received, by module: " + watch.modules());
	}
}
