/*
 * DEVICE module, lazily created as one shared instance; incoming lists go to a plain Transaction.
 */
package cn.yf.tecw501.devicemanager;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

/**
 * Registers under the name "DEVICE"; one shared instance.
 */
public class DeviceModule extends Module {

	private static DeviceModule sInstance;

	private DeviceModule() {
		super("DEVICE");
	}

	/**
	 * Synchronized so two first calls still make a single instance; the module is not registered
	 * here.
	 */
	public static synchronized DeviceModule getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceModule();
		}
		return sInstance;
	}

	@Override
	protected void onCreate(Context context) {
		// Logs before calling Module's hook.
		klilog.i("DeviceModule created.");
		super.onCreate(context);
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
