/*
 * Client end of a private RFCOMM channel. The constructor connects, sends the object-stream
 * header, then starts a daemon reader thread. That thread casts each object to ProjoList and hands
 * it to the callback until the stream fails. close does its work at most once, whether the owner
 * calls it or the reader calls it when the link ends. It then closes the socket and notifies both
 * the handler and the callback.
 */
package cn.yf.tecw501.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.ProjoList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * A private channel that the phone opens to the watch. What it reads goes to the callback; when
 * it closes it posts CLIENT_CLOSE_MSG with itself and tells the callback.
 */
public class ClientBTPrivateChannel implements BluetoothChannel {

	private final UUID mUUID;
	private final Handler mHandler;
	private final DefaultSyncManager.OnChannelCallBack mCallback;
	private final BluetoothSocket mSocket;
	private final ObjectOutputStream mOut;
	private boolean mClosed;

	public ClientBTPrivateChannel(BluetoothDevice device, UUID uuid, Handler handler,
			DefaultSyncManager.OnChannelCallBack cb) throws IOException {
		mUUID = uuid;
		mHandler = handler;
		mCallback = cb;
		mSocket = device.createRfcommSocketToServiceRecord(uuid);
		// connect blocks until the link is up or throws IOException. If it throws, the constructor
		// fails and no reader thread is started.
		mSocket.connect();
		mOut = new ObjectOutputStream(mSocket.getOutputStream());
		// Flushed at once so the peer can read the header. The input side is built on the reader
		// thread, where waiting for the peer's header does not hold up construction.
		mOut.flush();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ObjectInputStream in = new ObjectInputStream(mSocket.getInputStream());
					while (true) {
						mCallback.onRetrive((ProjoList) in.readObject());
					}
				} catch (IOException e) {
					Log.d(TAG, "private link ended on " + mUUID + ": " + e.getMessage());
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "unknown object on " + mUUID, e);
				}
				close();
			}
		}, "PrivateChannel-" + uuid);
		// A daemon thread, so a reader left blocked on the socket does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public synchronized void send(ProjoList projoList) {
		try {
			mOut.writeObject(projoList);
			mOut.flush();
			mOut.reset();
		} catch (IOException e) {
			Log.w(TAG, "send failed on " + mUUID + ": " + e.getMessage());
			Message callback = projoList.getCallbackMsg();
			if (callback != null) {
				callback.arg1 = -1;
				callback.sendToTarget();
			}
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			// The flag is checked and set under the lock. This stops the reader's close and an
			// outside close from both posting CLIENT_CLOSE_MSG or both calling onDestory.
			if (mClosed) {
				return;
			}
			mClosed = true;
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			Log.w(TAG, "close failed on " + mUUID + ": " + e.getMessage());
		}
		mHandler.obtainMessage(SingleBTChannelManagerServer.MyHandler.CLIENT_CLOSE_MSG, this).sendToTarget();
		mCallback.onDestory();
	}

	@Override
	public UUID getUUID() {
		return mUUID;
	}

	private static final String TAG = "Sync";
}
