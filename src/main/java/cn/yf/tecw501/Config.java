/*
 * Serializable so it can travel inside a ProjoList; DefaultSyncManager uses getModule() to choose
 * the module that receives a list.
 */
package cn.yf.tecw501;

import java.io.Serializable;

/**
 * Names the module that a request is for.
 */
public class Config implements Serializable {

	private static final long serialVersionUID = 4052461270473417386L;

	private final String mModule;

	public Config(String module) {
		mModule = module;
	}

	public String getModule() {
		return mModule;
	}
}
