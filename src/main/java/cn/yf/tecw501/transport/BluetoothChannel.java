/*
 * Contract for every link object: send a ProjoList, close the link, and report the UUID it was
 * opened on.
 */
package cn.yf.tecw501.transport;

import cn.yf.tecw501.data.ProjoList;

import java.util.UUID;

/**
 * One Bluetooth link that carries ProjoLists.
 */
public interface BluetoothChannel {

	void send(ProjoList projoList);

	void close();

	UUID getUUID();
}
