/*
 * Base of the modules DefaultSyncManager drives. onCreate runs at registration. On connect, onInit
 * runs, then onConnectivityStateChange(true). On disconnect, onConnectivityStateChange(false)
 * runs, then onClear. onFeatureStateChange arrives when its name or one of its features changes.
 */
package cn.yf.tecw501;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

/**
 * A sync module. Records from the watch for this module's name go to a new Transaction from
 * createTransaction(). The hooks do nothing here; subclasses call super.
 */
public abstract class Module {

	private final String mName;
	private final String[] mFeatures;
	private final HashMap<String, Object> mServices = new HashMap<String, Object>();

	public Module(String name) {
		// An empty array, so getFeatures is never null through this constructor.
		this(name, new String[0]);
	}

	public Module(String name, String[] features) {
		mName = name;
		mFeatures = features;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Package-private so DefaultSyncManager can match feature names against it.
	 */
	String[] getFeatures() {
		return mFeatures;
	}

	protected void onCreate(Context context) {
	}

	protected void onInit() {
	}

	protected void onClear(String address) {
	}

	protected void onConnectivityStateChange(boolean connected) {
	}

	protected void onFeatureStateChange(String feature, boolean enabled) {
	}

	protected abstract Transaction createTransaction();

	/**
	 * Called by DefaultSyncManager.createChannel; the default null means the channel gets no
	 * callback.
	 */
	public DefaultSyncManager.OnChannelCallBack getChannelCallBack(UUID uuid) {
		return null;
	}

	protected void registService(String name, Object service) {
		// Local services and remote binders share one map, so a later registration under the same
		// name replaces the earlier one.
		mServices.put(name, service);
	}

	protected void registRemoteService(String name, RemoteBinderImpl binder) {
		mServices.put(name, binder);
	}
}
