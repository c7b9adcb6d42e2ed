/*
 * Robolectric tests of DefaultSyncManager's link: module registration at app start, dropping
 * requests while no watch is connected, a full connect, exchange and reconnect with WatchStandIn,
 * and BluetoothReset where no reset is needed. getState is expected to return 10 before a
 * connection and 12 once connectWatch has returned.
 */
package cn.yf.tecw501;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.languagesync.LanguageColumn;
import cn.yf.tecw501.transport.ext.BluetoothReset;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static cn.yf.tecw501.SyncTestSupport.connectWatch;
import static cn.yf.tecw501.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncLinkTest {

	@Test
	public void appStartRegistersEveryModuleOnce() {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		String[] names = { "SYSTEM", "UPDATER", "PHONE", "musicsync", "CAMERA", "DEVICE",
				"languagesync", "NOTIFIER", "GENERAL", "CALENDAR", "WEATHER", "IME" };
		for (String name : names) {
			// registModule returns false for a name already taken, so each false shows the
			// application registered that module while starting.
			assertFalse(name, manager.registModule(new TestModule(name)));
		}
		TestModule fresh = new TestModule("FRESH");
		// A new name is accepted, and its onCreate has run by the time registModule returns.
		assertTrue(manager.registModule(fresh));
		assertTrue(fresh.created);
	}

	@Test
	public void requestWithoutWatchIsDroppedWithALogLine() {
		DefaultSyncManager.getDefault().request(new Config("SYSTEM"), new DefaultProjo());
		// Polled while the looper is idled, since the log line may come from posted work.
		waitFor("the drop to be logged", () -> ShadowLog.getLogsForTag("Sync").stream()
				.anyMatch(l -> l.msg.startsWith("request dropped")));
	}

	private static class TestModule extends Module {
		boolean created;

		TestModule(String name) {
			super(name);
		}

		@Override
		protected void onCreate(android.content.Context context) {
			created = true;
		}

		@Override
		protected Transaction createTransaction() {
			return new Transaction();
		}
	}

	@Test
	public void watchConnectsExchangesRecordsAndReconnects() throws Exception {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		assertEquals(10, manager.getState());

		WatchStandIn watch = connectWatch();
		// Reducing to the last match picks the most recent STATE_CHANGE broadcast, which must
		// carry extra_state 12.
		Intent state = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "receiver.action.STATE_CHANGE".equals(i.getAction()))
				.reduce((a, b) -> b).get();
		assertEquals(12, state.getIntExtra("extra_state", 0));
		// On connect the app is expected to send languagesync and NOTIFIER records without being
		// asked.
		waitFor("init records", () -> watch.modules().contains("languagesync")
				&& watch.modules().contains("NOTIFIER"));
		assertEquals(WatchStandIn.ADDRESS, manager.getLockedAddress());

		DefaultProjo ask = new DefaultProjo();
		ask.put(LanguageColumn.cmd, 1);
		// Cleared so the next check sees only the reply to this request.
		watch.clearReceived();
		watch.send("languagesync", ask);
		waitFor("the locale answer", () -> !watch.records("languagesync").isEmpty());
		Projo answer = watch.records("languagesync").get(0);
		// The answer's language comes from the JVM's default locale.
		assertEquals(Locale.getDefault().getLanguage(), answer.get(LanguageColumn.language));

		watch.disconnect();
		waitFor("the link to clear", () -> manager.getState() == 10);
		// A second connection must repeat the initial sends.
		WatchStandIn again = connectWatch();
		waitFor("init records again", () -> again.modules().contains("NOTIFIER"));
	}

	@Test
	public void bluetoothResetIsNotNeededOffMediaTek() {
		Context app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothReset reset = BluetoothReset.getInstance(app);
		// resetBt returns false both before and after setResetFalse, and the adapter stays
		// enabled.
		assertFalse(reset.resetBt(app, adapter));
		reset.setResetFalse();
		assertFalse(reset.resetBt(app, adapter));
		assertTrue(adapter.isEnabled());
	}
}
