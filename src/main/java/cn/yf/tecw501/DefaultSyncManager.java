/*
 * Central sync hub: it keeps registered modules by name and drives their hooks from transport
 * state changes. Two handlers share the work. mHandler runs on the main looper and handles state
 * changes, incoming ProjoLists and request callbacks. mWorker runs on its own thread and does
 * every send, so request and requestChannel only queue work and return. An incoming list is routed
 * by its Config's module name to a new Transaction, and outgoing records are wrapped in a
 * ProjoList that carries a callback message. init must run before getDefault, and Enviroment.init
 * before isWatch.
 */
package cn.yf.tecw501;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoList;
import cn.yf.tecw501.transport.BluetoothChannel;
import cn.yf.tecw501.transport.BluetoothChannelManager;
import cn.yf.tecw501.transport.SingleBTChannelManagerServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Keeps the modules and the link to the watch. Records from the watch go to a new transaction of
 * the module that their Config names; requests go to the watch on the main channel.
 */
public class DefaultSyncManager {

	/**
	 * Hears of a private channel: its creation, what it reads and its end.
	 */
	public interface OnChannelCallBack {
		void onCreateComplete(boolean success, boolean local);

		void onRetrive(ProjoList projoList);

		void onDestory();
	}

	/**
	 * IDLE and CONNECTED are the only values mState takes, and one of them is sent as extra_state
	 * in the state broadcast.
	 */
	public static final int IDLE = 10;
	public static final int CONNECTED = 12;

	/**
	 * These are the what codes mHandler switches on; MSG_REQUEST_CALLBACK is the what of every
	 * request's callback message.
	 */
	private static final int MSG_STATE = 3;
	private static final int MSG_RETRIVE = 5;
	private static final int MSG_REQUEST_CALLBACK = 100;
	/**
	 * A fixed id, so each new disconnect notification replaces the one before it instead of
	 * stacking.
	 */
	private static final int TIMEOUT_NOTIFICATION_ID = 1;

	private static DefaultSyncManager sDefault;

	private final Context mContext;
	/**
	 * Insertion order is kept, so modules hear of state and feature changes in the order they were
	 * registered.
	 */
	private final LinkedHashMap<String, Module> mModules = new LinkedHashMap<String, Module>();
	private final Handler mHandler;
	private final Handler mWorker;
	private final BluetoothChannelManager mChannelManager;
	/**
	 * Written only in onTransportState, which runs on the main looper.
	 */
	private int mState = IDLE;
	/**
	 * Volatile so that a value set from any thread is the one onClear receives at the next
	 * disconnect; it stays null until setLockedAddress is called.
	 */
	private volatile String mLockedAddress;
	private boolean mTimeoutNotification;
	private int mMode;

	/**
	 * Each call builds a new manager and replaces the previous default; the application context is
	 * kept so no activity is held.
	 */
	public static DefaultSyncManager init(Context context) {
		sDefault = new DefaultSyncManager(context.getApplicationContext());
		return sDefault;
	}

	/**
	 * Null until init has run.
	 */
	public static DefaultSyncManager getDefault() {
		return sDefault;
	}

	public static boolean isWatch() {
		return Enviroment.getDefault().isWatch();
	}

	private DefaultSyncManager(Context context) {
		mContext = context;
		// The disconnect notification is off unless "notification_settings" is true;
		// notifyTimeoutNotificationChange changes it later in memory only.
		mTimeoutNotification = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("notification_settings", false);
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_STATE:
					onTransportState(msg.arg1);
					break;
				case MSG_RETRIVE:
					onRetrive((ProjoList) msg.obj);
					break;
				case MSG_REQUEST_CALLBACK:
					// obtainMessage leaves arg1 at 0, and only requestChannel sets it to -1, so
					// only a list that had no channel is logged, with its module name from obj.
					if (msg.arg1 == -1) {
						Log.w(TAG, "request dropped: " + msg.obj);
					}
					break;
				}
			}
		};
		HandlerThread worker = new HandlerThread("SyncWorker");
		worker.start();
		mWorker = new Handler(worker.getLooper());
		// The manager receives the main-looper handler and a cached thread pool, and is prepared
		// at once; it is prepared again after every disconnect.
		mChannelManager = new SingleBTChannelManagerServer(mHandler,
				Executors.newCachedThreadPool(), context);
		mChannelManager.prepare("setup");
	}

	private void onTransportState(int state) {
		Log.d(TAG, "transport state " + state);
		// Only states 4 and 3 change anything; any other value is only logged.
		if (state == 4) {
			mState = CONNECTED;
			for (Module m : mModules.values()) {
				// onInit runs before the module is told it is connected.
				m.onInit();
				m.onConnectivityStateChange(true);
			}
			broadcastState();
		} else if (state == 3 && mState == CONNECTED) {
			mState = IDLE;
			for (Module m : mModules.values()) {
				m.onConnectivityStateChange(false);
				// The module is told it is disconnected before onClear, which receives the current
				// locked address (possibly null).
				m.onClear(mLockedAddress);
			}
			broadcastState();
			if (mTimeoutNotification) {
				postTimeoutNotification();
			}
			mChannelManager.prepare("setup");
		}
	}

	private void broadcastState() {
		Intent i = new Intent("receiver.action.STATE_CHANGE");
		i.putExtra("extra_state", mState);
		mContext.sendBroadcast(i);
	}

	private void postTimeoutNotification() {
		Notification n = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(mContext.getString(R.string.watch_disconnected))
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(TIMEOUT_NOTIFICATION_ID, n);
	}

	/**
	 * Runs on the main looper; a list whose module name is not registered is dropped with a
	 * warning.
	 */
	private void onRetrive(ProjoList list) {
		Config config = list.getConfig();
		Module module = mModules.get(config.getModule());
		if (module == null) {
			Log.w(TAG, "no module for " + config.getModule());
			return;
		}
		// Each list gets a new Transaction, given its config and context, then the main handler,
		// and only then started with the records.
		Transaction t = module.createTransaction();
		t.onCreate(config, mContext);
		t.setHandler(mHandler);
		t.onStart(list.getDatas());
	}

	/**
	 * A duplicate name returns false and keeps the first module. onCreate runs only for a newly
	 * added module, and a module added while connected gets no onInit until the next connect.
	 */
	public boolean registModule(Module module) {
		if (mModules.containsKey(module.getName())) {
			return false;
		}
		mModules.put(module.getName(), module);
		module.onCreate(mContext);
		return true;
	}

	public int getState() {
		return mState;
	}

	public void request(Config config, Projo projo) {
		ArrayList<Projo> datas = new ArrayList<Projo>();
		datas.add(projo);
		request(config, datas);
	}

	/**
	 * The ProjoList is built on the caller's thread, and the send runs later on the worker thread.
	 * The callback message has what MSG_REQUEST_CALLBACK and the module name in obj.
	 */
	public void request(final Config config, ArrayList<Projo> datas) {
		final ProjoList list = new ProjoList(config, datas,
				mHandler.obtainMessage(MSG_REQUEST_CALLBACK, config.getModule()));
		mWorker.post(new Runnable() {
			@Override
			public void run() {
				mChannelManager.send(list, false);
			}
		});
	}

	public void createChannel(String module, UUID uuid) {
		// Passes the module's callback for this uuid, which is null unless the module overrides
		// getChannelCallBack.
		mChannelManager.createChannel(uuid, mModules.get(module).getChannelCallBack(uuid));
	}

	public void destoryChannel(String module, UUID uuid) {
		mChannelManager.destoryChannle(uuid);
	}

	public void requestChannel(Config config, ArrayList<Projo> datas, final UUID uuid) {
		final ProjoList list = new ProjoList(config, datas,
				mHandler.obtainMessage(MSG_REQUEST_CALLBACK, config.getModule()));
		mWorker.post(new Runnable() {
			@Override
			public void run() {
				// The channel is looked up on the worker thread at send time. If none exists, arg1
				// becomes -1 and the message goes to mHandler, which logs "request dropped:
				// CAMERA" for a CAMERA config, for example.
				BluetoothChannel channel = mChannelManager.getChannel(uuid);
				if (channel != null) {
					channel.send(list);
				} else {
					list.getCallbackMsg().arg1 = -1;
					list.getCallbackMsg().sendToTarget();
				}
			}
		});
	}

	public boolean isFeatureEnabled(String feature) {
		// A feature that was never set counts as enabled.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(feature, true);
	}

	public void featureStateChange(String feature, boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit writes synchronously before any module is told, so isFeatureEnabled inside a hook
		// already returns the new value.
		prefs.edit().putBoolean(feature, enabled).commit();
		for (Module m : mModules.values()) {
			// A module is told when its own name or one of its features matches; for example, a
			// module named "IME" with no features hears featureStateChange("IME", false).
			if (m.getName().equals(feature) || Arrays.asList(m.getFeatures()).contains(feature)) {
				m.onFeatureStateChange(feature, enabled);
			}
		}
	}

	public String getLockedAddress() {
		return mLockedAddress;
	}

	public void setLockedAddress(String address) {
		mLockedAddress = address;
	}

	public void notifyTimeoutNotificationChange(boolean enabled) {
		mTimeoutNotification = enabled;
	}

	public void notifyModeChanged(int mode) {
		mMode = mode;
		Log.i(TAG, "mode changed to " + mode);
	}

	private static final String TAG = "Sync";
}
