/*
 * Contract for the object that prepares the link and manages channels keyed by UUID. Creating or
 * listening on a channel reports through an OnChannelCallBack, and send can attach user info to a
 * ProjoList.
 */
package cn.yf.tecw501.transport;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.ProjoList;

import java.util.UUID;

/**
 * Keeps the Bluetooth channels to the watch: the main channel and private ones by UUID.
 */
public interface BluetoothChannelManager {

	void prepare(String operate);

	BluetoothChannel getChannel(UUID uuid);

	void createChannel(UUID uuid, DefaultSyncManager.OnChannelCallBack cb);

	void destoryChannle(UUID uuid);

	boolean listenChannel(UUID uuid, DefaultSyncManager.OnChannelCallBack cb);

	void send(ProjoList projoList, boolean shouldAttachUserInfo);
}
