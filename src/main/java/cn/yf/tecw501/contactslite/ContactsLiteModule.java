/*
 * Contacts module whose rows are the phone-number entries of the contacts provider, reduced to
 * name and number. SyncModule does the querying and sending. Unlike ImeSyncModule, getInstance
 * does not register the module with the manager.
 */
package cn.yf.tecw501.contactslite;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.services.SyncModule;

/**
 * "CONTACTSLITE": the contacts' display names and numbers, sent to the watch from its mid table.
 */
public class ContactsLiteModule extends SyncModule {

	private static ContactsLiteModule sInstance;

	private ContactsLiteModule(Context context) {
		// The row source and the two columns copied for each contact number.
		super("CONTACTSLITE", context, Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
	}

	/**
	 * One module per application context.
	 */
	public static synchronized ContactsLiteModule getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The contexts are compared by identity, so a different application context replaces the
		// shared instance.
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ContactsLiteModule(app);
		}
		return sInstance;
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
