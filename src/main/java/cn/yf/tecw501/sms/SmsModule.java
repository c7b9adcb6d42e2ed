/*
 * SyncModule for text messages that mirrors address, body, date and type from the Telephony SMS
 * provider. getInstance keeps one instance. It builds a new one whenever it is called with a
 * different application context, so the mid table uses the context it was last asked with.
 * Transactions are plain Transaction objects.
 */
package cn.yf.tecw501.sms;

import android.content.Context;
import android.provider.Telephony;

import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.services.SyncModule;

/**
 * "SMS": the messages' address, body, date and type, sent to the watch from its mid table.
 */
public class SmsModule extends SyncModule {

	private static SmsModule sInstance;

	private SmsModule(Context context) {
		super("SMS", context, Telephony.Sms.CONTENT_URI, new String[] { Telephony.Sms.ADDRESS,
				Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE });
	}

	/**
	 * One module per application context.
	 */
	public static synchronized SmsModule getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new SmsModule(app);
		}
		return sInstance;
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
