/*
 * Unlike a real watch, this opens no radio link. It finds the phone's listening server by
 * reflection on the private fields mChannelManager, mChannelMap and mServerSocket, then injects
 * the connection through the Robolectric shadow. Renaming those fields in the app therefore breaks
 * every test that connects.
 */
package cn.yf.tecw501.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Enviroment;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the watch, a device that is not rebuilt. It connects to the RFCOMM server socket
 * that the phone listens on (through Robolectric's Bluetooth shadows), sends ProjoLists to the
 * phone's modules and keeps the ProjoLists the phone sends. Every write is made on one
 * long-lived thread, since the shadow sockets are pipes that break when their writer ends.
 */
public class WatchStandIn {

	public static final String ADDRESS = "00:11:22:AA:BB:CC";

	private static Object sLastServer;

	private final BluetoothSocket mSocket;
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
	private final List<ProjoList> mReceived = new CopyOnWriteArrayList<ProjoList>();
	private ObjectOutputStream mOut;

	/**
	 * Waits until the phone listens on its main channel with a server it has not served yet,
	 * then connects to it.
	 */
	public static WatchStandIn connect() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		Object server = mainServer();
		while (server == null || server == sLastServer) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the phone does not listen");
			}
			Thread.sleep(10);
			server = mainServer();
		}
		sLastServer = server;
		BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(server, "mServerSocket");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
		return new WatchStandIn(shadow.deviceConnected(device));
	}

	private static Object mainServer() throws Exception {
		Object channelManager = field(DefaultSyncManager.getDefault(), "mChannelManager");
		Map<?, ?> channels = (Map<?, ?>) field(channelManager, "mChannelMap");
		synchronized (channels) {
			return channels.get(Enviroment.getDefault().getUUID(1, false));
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private WatchStandIn(BluetoothSocket socket) throws Exception {
		mSocket = socket;
		mWriter.submit(() -> {
			mOut = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
			mOut.flush();
			return null;
		}).get();
		Thread reader = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
				while (true) {
					mReceived.add((ProjoList) in.readObject());
				}
			} catch (IOException | ClassNotFoundException e) {
				// the link ended
			}
		}, "WatchReader");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends records to the phone's module of that name.
	 */
	public void send(String module, Projo... records) throws Exception {
		final ProjoList list = new ProjoList(new Config(module),
				new ArrayList<Projo>(Arrays.asList(records)), null);
		mWriter.submit(() -> {
			mOut.writeObject(list);
			mOut.flush();
			mOut.reset();
			return null;
		}).get();
	}

	/**
	 * The records received so far for a module, in order.
	 */
	public List<Projo> records(String module) {
		List<Projo> result = new ArrayList<Projo>();
		for (ProjoList list : mReceived) {
			if (list.getConfig().getModule().equals(module)) {
				result.addAll(list.getDatas());
			}
		}
		return result;
	}

	/**
	 * The module names of the lists received so far, in order.
	 */
	public List<String> modules() {
		List<String> result = new ArrayList<String>();
		for (ProjoList list : mReceived) {
			result.add(list.getConfig().getModule());
		}
		return result;
	}

	public void clearReceived() {
		mReceived.clear();
	}

	public BluetoothDevice device() {
		return mSocket.getRemoteDevice();
	}

	/**
	 * Ends the link as a watch that goes away: the phone reads the end of its stream.
	 */
	public void disconnect() throws Exception {
		mWriter.submit(() -> {
			mOut.close();
			return null;
		}).get();
		mWriter.shutdown();
		mWriter.awaitTermination(5, TimeUnit.SECONDS);
	}
}
