/*
 * Phone side of Enviroment: it never reports being the watch and returns the same UUID whichever
 * side is asked for.
 */
package cn.yf.tecw501;

import android.content.Context;

import java.util.UUID;

/**
 * The phone's Enviroment: one fixed UUID for the main channel.
 */
public class PhoneEnviroment extends Enviroment {

	private static final UUID CUSTOM_UUID = UUID.fromString("7a9c3b55-78d0-44a7-a94e-a93e3fe118ce");

	private final Context mContext;

	public PhoneEnviroment(Context context) {
		mContext = context;
	}

	@Override
	public UUID getUUID(int type, boolean watch) {
		// Only type 1 has a UUID, and watch is ignored; every other type gives null.
		return type == 1 ? CUSTOM_UUID : null;
	}

	@Override
	public boolean isWatch() {
		return false;
	}
}
