/*
 * Holds one process-wide Enviroment built by the callback given to init; getDefault returns null
 * before that. Subclasses supply the channel UUID for each type and side.
 */
package cn.yf.tecw501;

import java.util.UUID;

/**
 * The side this app runs on: the UUIDs of its channels and whether it is the watch.
 */
public abstract class Enviroment {

	public interface EnviromentCallback {
		Enviroment createEnviroment();
	}

	private static Enviroment sDefault;

	public static void init(EnviromentCallback callback) {
		sDefault = callback.createEnviroment();
	}

	public static Enviroment getDefault() {
		return sDefault;
	}

	/**
	 * @param type 1 is the main (custom) channel
	 */
	public abstract UUID getUUID(int type, boolean watch);

	public boolean isMainChannel(UUID uuid, boolean watch) {
		// The channel is the main one when it equals the type-1 UUID for the given side.
		return getUUID(1, watch).equals(uuid);
	}

	public abstract boolean isWatch();
}
