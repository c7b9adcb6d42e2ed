/*
 * DefaultSyncManager builds one ProjoList per request, with a callback message. On the receiving
 * side it reads the Config to choose the module and passes the records to that module's
 * transaction.
 */
package cn.yf.tecw501.data;

import android.os.Message;

import cn.yf.tecw501.Config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The records of one request and the Config that names their module. The callback message
 * stays on the sending side.
 */
public class ProjoList implements Serializable {

	private static final long serialVersionUID = -3166372406337591187L;

	private final Config mConfig;
	private final ArrayList<Projo> mDatas;
	/**
	 * Transient, so it is not serialized and is null in a list that has been deserialized.
	 */
	private transient Message mCallbackMsg;

	public ProjoList(Config config, ArrayList<Projo> datas, Message callbackMsg) {
		mConfig = config;
		// The list itself is kept, not a copy, so later changes to it show through getDatas.
		mDatas = datas;
		mCallbackMsg = callbackMsg;
	}

	public Config getConfig() {
		return mConfig;
	}

	public ArrayList<Projo> getDatas() {
		return mDatas;
	}

	public Message getCallbackMsg() {
		return mCallbackMsg;
	}
}
