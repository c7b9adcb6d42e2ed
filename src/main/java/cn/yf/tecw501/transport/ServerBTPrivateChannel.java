/*
 * BluetoothServer whose received objects go to the channel callback as ProjoLists instead of being
 * posted as RETRIVE_MSG, and whose close also tells the callback.
 */
package cn.yf.tecw501.transport;

import android.os.Handler;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.ProjoList;

import java.io.IOException;
import java.util.UUID;

/**
 * A private channel that the phone listens on; what it reads goes to the callback.
 */
public class ServerBTPrivateChannel extends BluetoothServer {

	private final DefaultSyncManager.OnChannelCallBack mCallback;

	public ServerBTPrivateChannel(Handler handler, String name, UUID uuid,
			DefaultSyncManager.OnChannelCallBack cb) throws IOException {
		super(handler, name, uuid);
		mCallback = cb;
	}

	@Override
	protected void onRetrive(Object obj) {
		mCallback.onRetrive((ProjoList) obj);
	}

	@Override
	public void close() {
		super.close();
		// Also reached when the link ends by itself, because BluetoothServer.run calls close; the
		// callback hears of both kinds of end.
		mCallback.onDestory();
	}
}
