/*
 * IME module with an empty hook and plain Transactions. getInstance makes one module per
 * application context and registers each new one with the sync manager.
 */
package cn.yf.tecw501.ime;

import android.content.Context;
import android.util.Log;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

/**
 * "IME": created once per application context, and registers itself with the sync manager.
 */
public class ImeSyncModule extends Module {

	private static ImeSyncModule sInstance;
	private final Context mContext;

	private ImeSyncModule(Context context) {
		super("IME");
		mContext = context;
	}

	public static synchronized ImeSyncModule getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The contexts are compared by identity, so a new application context creates a new
		// module.
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ImeSyncModule(app);
			// DefaultSyncManager.init must have run first. If "IME" is already registered, this
			// returns false and the manager keeps routing to the module registered earlier.
			if (DefaultSyncManager.getDefault().registModule(sInstance)) {
				Log.i("Sync", "ImeSyncModule registed");
			}
		}
		return sInstance;
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
