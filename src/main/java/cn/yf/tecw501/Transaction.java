/*
 * Base transaction that keeps the Config and Context given to onCreate, a Handler set separately,
 * and the Projo list passed to onStart. SystemTransaction extends it.
 */
package cn.yf.tecw501;

import android.content.Context;
import android.os.Handler;

import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

public class Transaction {
	
	private Config mConfig;
	private Handler mHandler;
	private ArrayList<Projo> mDatas;
	protected Context mContext;
	
	public void onCreate(Config c, Context context) {
		LogTag.Tran.d("Transaction onCreated.");
		mConfig = c;
		mContext = context;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void onStart(ArrayList<Projo> data) {
		LogTag.Tran.d("Transaction onStarted.");
		mDatas = data;
	}
}
