/*
 * Module named "SYSTEM" that, on creation, exposes the remote channel manager: as a local service
 * on a watch, or as a remote binder proxy on the phone. Its transactions are SystemTransaction.
 */
package cn.yf.tecw501;

import android.content.Context;
import android.util.Log;

public class SystemModule extends Module {

	public SystemModule() {
		super("SYSTEM");
	}

	@Override
	protected void onCreate(Context context) {
		Log.d("M-SYS", "SystemModule created.");
		if (DefaultSyncManager.isWatch()) {
			registService("RemoteChannelManagerService", new RemoteChannelManagerImpl());
		} else {
			registRemoteService("RemoteChannelManagerService", new RemoteBinderImpl("SYSTEM", "RemoteChannelManagerService"));
		}
	}

	@Override
	protected Transaction createTransaction() {
		return new SystemTransaction();
	}

}
