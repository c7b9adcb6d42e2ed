/*
 * Prints what the app shows rather than asserting on it. It lists each launcher entry's label and
 * class, opens Settings through its launcher entry and lists the top-level preference titles. It
 * then connects WatchStandIn and, after settle lets the link threads run, prints the link state
 * and the modules whose records reached the watch. It fails only when a step throws, such as
 * Settings having no launcher entry.
 */
package cn.yf.tecw501;

import android.content.pm.ResolveInfo;
import android.preference.PreferenceScreen;

import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: SyncApp from the manifest, the launcher's
 * entries listed, the main screen opened and the watch stand-in connected. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		for (ResolveInfo entry : SyncTestSupport.launcherEntries()) {
			System.out.println("Launcher entry: " + entry.loadLabel(RuntimeEnvironment.getApplication().getPackageManager())
					+ " (" + entry.activityInfo.name + ")");
		}
		Settings settings = SyncTestSupport.launch(Settings.class);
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
