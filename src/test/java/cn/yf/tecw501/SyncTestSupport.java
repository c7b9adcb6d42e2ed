/*
 * Helpers that let Robolectric tests work alongside the real threads of the Bluetooth link: the
 * main looper is idled by hand, and conditions are polled with short sleeps. launch resolves
 * screens through the package manager's launcher entries, and connectWatch returns only once the
 * manager reports state 12.
 */
package cn.yf.tecw501;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import cn.yf.tecw501.watch.WatchStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: idling the main looper, waiting on the link's threads, and
 * connecting the watch stand-in to the app that Robolectric started.
 */
public final class SyncTestSupport {

	private SyncTestSupport() {
	}

	public static void idle() {
		// Runs every task queued on the main looper. Messages posted by link threads reach their
		// handlers only when this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, failing after 10 s.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 10 s of wall-clock time. The condition is checked right after idle, so a
		// condition that already holds returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, so the loop ends here on timeout.
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets the link's threads run for a while, for checks that nothing was sent.
	 */
	public static void settle() {
		// 30 rounds of a 10 ms sleep give about 300 ms, with a final idle for work posted during
		// the last sleep.
		for (int i = 0; i < 30; i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The app's entries in the launcher: the package manager's MAIN/LAUNCHER activities. */
	public static List<ResolveInfo> launcherEntries() {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities.
		return app.getPackageManager().queryIntentActivities(launcherIntent().setPackage(app.getPackageName()), 0);
	}

	/**
	 * Opens the screen from its launcher entry, as the launcher does; fails when it has none.
	 */
	public static <T extends Activity> T launch(Class<T> screen) {
		for (ResolveInfo entry : launcherEntries()) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				Intent intent = launcherIntent().setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
				// setup takes the activity through create, start, resume and visible, so its
				// screen is fully built when returned.
				return Robolectric.buildActivity(screen, intent).setup().get();
			}
		}
		throw new AssertionError("no launcher entry for " + screen.getName());
	}

	public static WatchStandIn connectWatch() throws Exception {
		WatchStandIn watch = WatchStandIn.connect();
		// WatchStandIn.connect does not wait for the manager's side; this waits until getState
		// reports 12.
		waitFor("the watch to connect", () -> DefaultSyncManager.getDefault().getState() == 12);
		return watch;
	}
}
