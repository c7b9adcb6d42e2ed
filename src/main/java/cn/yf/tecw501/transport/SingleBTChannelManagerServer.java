/*
 * Manages the serving side's Bluetooth channels, keyed by UUID in one map. prepare("setup") starts
 * a listening server on the custom UUID, and any other operate value closes and drops every
 * channel. createChannel connects out to the locked device address, and destoryChannle closes a
 * single entry. Each of these is posted to MyHandler, which is also handed to every channel built
 * here: RETRIVE_MSG payloads go on to the transport handler, and a close of, or a new client on,
 * the custom channel is reported there as a state code. send writes only through the channel
 * stored under the custom UUID.
 */
package cn.yf.tecw501.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Enviroment;
import cn.yf.tecw501.LogTag;
import cn.yf.tecw501.data.ProjoList;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Server-side channel manager. Setup, clear, create, destroy and socket events are queued to
 * mHandler, so those changes to mChannelMap run one at a time on the "SCMS" thread. listenChannel,
 * getChannel and send run on their callers' threads, so the map is a concurrent one.
 */
public class SingleBTChannelManagerServer implements BluetoothChannelManager {

	/* mangage channel*/
	private Map<UUID, BluetoothChannel> mChannelMap;
	/**
	 * Runs on the looper of the "SCMS" thread started in the constructor, and is passed to each
	 * channel so that their messages come back through it.
	 */
	private MyHandler mHandler;
	
	/* resource */
	private Executor mExecutor;

	/* other */
	private final Handler mTransportHandler;
	/**
	 * Key of the main custom channel. send and listenUp use this field, and the CLIENT_CLOSE and
	 * NEW_CLIENT checks repeat the same Enviroment.getUUID(1, false) lookup.
	 */
	private final UUID mCustomUUID;

	public SingleBTChannelManagerServer(Handler transportHandler, Executor executor,
			Context context) {
		mTransportHandler = transportHandler;
		mCustomUUID = Enviroment.getDefault().getUUID(1, false);
		mExecutor = executor;
		mChannelMap = new ConcurrentHashMap<UUID, BluetoothChannel>();

		// init
		HandlerThread t = new HandlerThread("SCMS");
		// getLooper() returns null for a thread that is not alive, so start() has to come first.
		t.start();
		mHandler = new MyHandler(t.getLooper());
	}

	@Override
	public void prepare(String operate) {
		log("ServerBTChannelManager prepare:" + operate);

		// Only the exact string "setup" starts listening; null or any other value takes the clear
		// branch.
		if ("setup".equals(operate)) {
			Message msg = mHandler.obtainMessage(MyHandler.SETUP_MSG);
			msg.obj = operate;
			msg.sendToTarget();
		} else {
			Message msg = mHandler.obtainMessage(MyHandler.CLEAR_MSG);
			msg.sendToTarget();
		}
	}

	@Override
	public BluetoothChannel getChannel(UUID uuid) {
		// Reads the map straight from the caller's thread, so it returns null until a queued setup
		// or create has run.
		return mChannelMap.get(uuid);
	}

	@Override
	public void createChannel(UUID uuid, DefaultSyncManager.OnChannelCallBack cb) {
		Message msg = mHandler.obtainMessage(MyHandler.CREATE_CHANNEL_MSG);
		// Reuses the client manager's holder so handleMessage can unpack both the uuid and the
		// callback from one msg.obj.
		ClientBTChannelManager.ChannelCreateData d = 
				new ClientBTChannelManager.ChannelCreateData(uuid, cb);
		msg.obj = d;
		msg.sendToTarget();
	}

	@Override
	public void destoryChannle(UUID uuid) {
		// The removal runs later on the handler thread, and a uuid with no entry is ignored there.
		Message msg = mHandler.obtainMessage(MyHandler.DESTORY_CHANNEL_MSG);
		msg.obj = uuid;
		msg.sendToTarget();
	}

	@Override
	public boolean listenChannel(UUID uuid, DefaultSyncManager.OnChannelCallBack cb) {
		try {
			// Any existing channel under the same uuid is closed and then overwritten by put, so
			// one channel per uuid stays in the map.
			BluetoothChannel oldChannel = mChannelMap.get(uuid);
			if (oldChannel != null) {
				logw("channel:" + uuid + " was already exist, close it now.");
				oldChannel.close();
			}
			// TODO MyHandler should also be changed when we start alwayslisten
			BluetoothServer server = new ServerBTPrivateChannel(mHandler,
					uuid.toString(), uuid, cb);
			// Success is reported once the server is constructed and submitted, not when a client
			// connects. An IOException from construction reports failure, with the second flag
			// false as on the success path.
			mExecutor.execute(server);
			mChannelMap.put(uuid, server);
			cb.onCreateComplete(true, false);

			return true;
		} catch (IOException e) {
			cb.onCreateComplete(false, false);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void send(ProjoList projoList, boolean shouldAttachUserInfo) {
		// Without the custom channel, the payload is dropped and its optional callback message is
		// returned with arg1 set to -1.
		BluetoothChannel channel = mChannelMap.get(mCustomUUID);
		if (channel != null) {
			channel.send(projoList);
		} else {
			logw("channel not ready");
			Message callback = projoList.getCallbackMsg();
			if (callback != null) {
				callback.arg1 = -1;
				callback.sendToTarget();
			}
		}
	}
	
	class MyHandler extends Handler {

		final static int CLIENT_CLOSE_MSG = 2;
		final static int CREATE_CHANNEL_MSG = 5;
		final static int DESTORY_CHANNEL_MSG = 6;
		final static int NEW_CLIENT_MSG = 7;
		// for reset publish
		final static int SETUP_MSG = 1;
		final static int CLEAR_MSG = 4;
		// for server
		final static int RETRIVE_MSG = 3;

		Runnable mmRunnable = new Runnable() {
			@Override
			public void run() {
				logw("another channel can not be ready in 3s, run clear msg.");
				clearChannel();
			}
		};

		MyHandler(Looper l) {
			super(l);
		}

		private String convertMessage(int what) {
			String value = "";
			switch (what) {
			case SETUP_MSG:
				value = "SETUP_MSG";
				break;
			case DESTORY_CHANNEL_MSG:
				value = "DESTORY_CHANNEL_MSG";
				break;
			case CLIENT_CLOSE_MSG:
				value = "CLIENT_CLOSE_MSG";
				break;
			case RETRIVE_MSG:
				value = "RETRIVE_MSG";
				break;
			case CLEAR_MSG:
				value = "CLEAR_MSG";
				break;
			case NEW_CLIENT_MSG:
				value = "NEW_CLIENT_MSG";
				break;
			default:
				break;
			}
			return value;
		}

		
		private void listenUp() {
			// If channels are still present, setup only logs and starts no second listener.
			if (!mChannelMap.isEmpty()) {
				logw("channelMap not empty in SETUP_MSG, clear it.");
			} else {
				// start listen custom UUID
				try {
					BluetoothServer server = new BluetoothServer(mHandler,
							"BluetoothCustomChannel", mCustomUUID);
					logi("CUSTOM server listen SUCCESS in SETUP_MSG");
					mExecutor.execute(server);
					mChannelMap.put(mCustomUUID, server);
				} catch (IOException e) {
					loge("Server listen error in SETUP_MSG:" + e.getMessage());
					LogTag.printExp(LOG_PREFIX, e);
					// A failed listen closes whatever the map holds and reports the cleared state,
					// the same as CLEAR_MSG.
					clearChannel();
				}
			}
		}
		
		private void clearChannel() {
			// Closes each channel before emptying the map, then notifies the transport handler
			// even when the map was already empty.
			for (BluetoothChannel channel : mChannelMap.values()) {
				channel.close();
			}
			mChannelMap.clear();
			notifyStateChanged(3);
		}
		
		@Override
		public void handleMessage(Message msg) {
			logv("handleMessage:" + convertMessage(msg.what));
			Enviroment env = Enviroment.getDefault();
			switch (msg.what) {
			/* start listening */
			case SETUP_MSG:
				listenUp();
				break;

			/* stop listening and clear local */
			case CLEAR_MSG:
				clearChannel();
				break;

			case CLIENT_CLOSE_MSG:
				BluetoothChannel clientChannel = (BluetoothChannel) msg.obj;
				UUID uuid = clientChannel.getUUID();
				logv("CLIENT_CLOSE_MSG on server:" + uuid);
				if (!env.isMainChannel(clientChannel.getUUID(), false)) {
					logv("not main channel ingore it");
				}
				// Only a close of the custom channel tears down every channel; closes of other
				// channels leave the map unchanged.
				if (env.getUUID(1, false).equals(uuid)) {
					clearChannel();
					break;
				}
				break;
			case CREATE_CHANNEL_MSG:
				ClientBTChannelManager.ChannelCreateData pair = 
					(ClientBTChannelManager.ChannelCreateData) msg.obj;

				DefaultSyncManager manager = DefaultSyncManager.getDefault();
				String address  = manager.getLockedAddress();
				// Connecting needs the address the sync manager has locked. Discovery is cancelled
				// first because ongoing discovery slows Bluetooth connection setup.
				if(BluetoothAdapter.checkBluetoothAddress(address)){
					BluetoothAdapter bTAdapter = BluetoothAdapter.getDefaultAdapter();
					bTAdapter.cancelDiscovery();
					BluetoothDevice device = bTAdapter.getRemoteDevice(address);
					try{
						BluetoothChannel c = new ClientBTPrivateChannel(device,
								pair.uuid, mHandler, pair.callback);
						mChannelMap.put(pair.uuid, c);
						// The second onCreateComplete argument is true on every outcome of this
						// outgoing path, while listenChannel passes false.
						pair.callback.onCreateComplete(true, true);
					}catch(IOException e){
						pair.callback.onCreateComplete(false, true);
						e.printStackTrace();
						bTAdapter.cancelDiscovery();
					}
				}else{
					// With an invalid locked address, the channel can't be made.
					logw("create channel error in ClientBTChannelManager because of invalid address");
					pair.callback.onCreateComplete(false, true);
				}

				break;
			case DESTORY_CHANNEL_MSG:
				uuid = (UUID) msg.obj;
				BluetoothChannel channel = mChannelMap.get(uuid);
				if (channel != null) {
					channel.close();
					mChannelMap.remove(uuid);
				}
				break;
			case RETRIVE_MSG:
				// The received object goes on unchanged to the transport handler as a message with
				// what 5.
				Message dispatchMessage = mTransportHandler.obtainMessage(5);
				dispatchMessage.obj = msg.obj;
				dispatchMessage.sendToTarget();
				break;

			case NEW_CLIENT_MSG:
				BluetoothServer server = (BluetoothServer) msg.obj;
				if (!env.isMainChannel(server.getUUID(), false)) {
					log("not main channel, ingore it");
					break;
				}else{
					// Only a new client on the custom UUID produces a state notification; other
					// main channels are just logged.
					if (env.getUUID(1, false).equals(server.getUUID())) {
						notifyStateChanged(4);
						break;
					}else{
						logw("unknow main channel:" + server.getUUID() + " with NEW_CLIENT_MSG");
					}
				}
				
				break;
			}

		}

		/**
		 * Every state report reaches the transport handler as a message with what 3, with the code
		 * carried in arg1.
		 */
		private void notifyStateChanged(int state) {
			Message msg = mTransportHandler
					.obtainMessage(3);
			msg.arg1 = state;
			msg.sendToTarget();
		}
	}

	
	private static void logv(String msg){
		Log.v(TAG, LOG_PREFIX + msg);
	}
	
	private static void log(String msg) {
		Log.d(TAG, LOG_PREFIX + msg);
	}

	private static void logw(String msg) {
		Log.w(TAG, LOG_PREFIX + msg);
	}

	private static void logi(String msg) {
		Log.i(TAG, LOG_PREFIX + msg);
	}

	private static void loge(String msg) {
		Log.e(TAG, LOG_PREFIX + msg);
	}

	private final static String TAG = "Sync";
	private final static String LOG_PREFIX = "<SCMS>";

}
