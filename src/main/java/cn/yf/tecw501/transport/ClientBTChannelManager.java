/*
 * Holds ChannelCreateData, which pairs the UUID of a channel to create with the OnChannelCallBack
 * to notify; both fields are fixed once built.
 */
package cn.yf.tecw501.transport;

import cn.yf.tecw501.DefaultSyncManager;

import java.util.UUID;

public class ClientBTChannelManager {

	/**
	 * A channel to create and the callback that hears of it.
	 */
	static class ChannelCreateData {
		public final UUID uuid;
		public final DefaultSyncManager.OnChannelCallBack callback;

		ChannelCreateData(UUID uuid, DefaultSyncManager.OnChannelCallBack callback) {
			this.uuid = uuid;
			this.callback = callback;
		}
	}
}
