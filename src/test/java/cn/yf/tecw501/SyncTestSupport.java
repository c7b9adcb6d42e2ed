package cn.yf.tecw501;

import android.os.Looper;

import cn.yf.tecw501.watch.WatchStandIn;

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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, failing after 10 s.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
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

	public static WatchStandIn connectWatch() throws Exception {
		WatchStandIn watch = WatchStandIn.connect();
		waitFor("the watch to connect", () -> DefaultSyncManager.getDefault().getState() == 12);
		return watch;
	}
}
