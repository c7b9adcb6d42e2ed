/*
 * Server end of one RFCOMM link, run on its own thread. The constructor opens the listening
 * socket. run blocks in accept for a single peer, records that peer's address as the locked
 * address, then reads objects until the link is closed or the stream fails. The output stream is
 * built and flushed under the lock before the handler hears of the client, so send on another
 * thread finds it ready. close may be called from any thread, and closing the sockets also ends a
 * blocking accept or read.
 */
package cn.yf.tecw501.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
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
 * Listens on one RFCOMM UUID, accepts the watch, then reads the ProjoLists it sends. Accept,
 * each object read and the end of the link are posted to the handler as NEW_CLIENT_MSG,
 * RETRIVE_MSG and CLIENT_CLOSE_MSG.
 */
public class BluetoothServer implements BluetoothChannel, Runnable {

	private final Handler mHandler;
	private final UUID mUUID;
	private final BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private ObjectOutputStream mOut;
	/**
	 * Set by close. It is volatile so the reader loop and the end of run see a close made on
	 * another thread.
	 */
	private volatile boolean mClosed;

	public BluetoothServer(Handler handler, String name, UUID uuid) throws IOException {
		mHandler = handler;
		mUUID = uuid;
		mServerSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord(name, uuid);
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = mServerSocket.accept();
			synchronized (this) {
				mSocket = socket;
				// Creating an ObjectOutputStream writes the stream header. Flushing it at once
				// lets the peer's ObjectInputStream constructor, which waits for that header,
				// return.
				mOut = new ObjectOutputStream(socket.getOutputStream());
				mOut.flush();
			}
			DefaultSyncManager.getDefault().setLockedAddress(socket.getRemoteDevice().getAddress());
			mHandler.obtainMessage(SingleBTChannelManagerServer.MyHandler.NEW_CLIENT_MSG, this).sendToTarget();
			// Opened only after this side's header is out, because this constructor blocks until
			// the peer's header arrives.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (!mClosed) {
				onRetrive(in.readObject());
			}
		} catch (IOException e) {
			Log.d(TAG, "link ended on " + mUUID + ": " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "unknown object on " + mUUID, e);
		}
		// If close came first the shutdown was deliberate, so CLIENT_CLOSE_MSG is posted only when
		// the link ended on its own.
		if (!mClosed) {
			close();
			mHandler.obtainMessage(SingleBTChannelManagerServer.MyHandler.CLIENT_CLOSE_MSG, this).sendToTarget();
		}
	}

	/**
	 * Hands one received object on as RETRIVE_MSG.
	 */
	protected void onRetrive(Object obj) {
		mHandler.obtainMessage(SingleBTChannelManagerServer.MyHandler.RETRIVE_MSG, obj).sendToTarget();
	}

	@Override
	public synchronized void send(ProjoList projoList) {
		Message callback = projoList.getCallbackMsg();
		try {
			if (mOut == null) {
				throw new IOException("no watch connected");
			}
			mOut.writeObject(projoList);
			mOut.flush();
			// reset clears the stream's table of written objects, so a ProjoList sent again is
			// written in full instead of as a back-reference to the earlier copy.
			mOut.reset();
		} catch (IOException e) {
			Log.w(TAG, "send failed on " + mUUID + ": " + e.getMessage());
			if (callback != null) {
				// arg1 of -1 marks the failure for the owner of the callback message. A successful
				// send does not send the message here.
				callback.arg1 = -1;
				callback.sendToTarget();
			}
		}
	}

	@Override
	public void close() {
		mClosed = true;
		try {
			mServerSocket.close();
			synchronized (this) {
				if (mSocket != null) {
					mSocket.close();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "close failed on " + mUUID + ": " + e.getMessage());
		}
	}

	@Override
	public UUID getUUID() {
		return mUUID;
	}

	private static final String TAG = "Sync";
}
