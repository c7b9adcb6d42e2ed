/*
 * Module that names itself PHONE. Its onCreate adds nothing to the base setup, and each
 * transaction it creates is a plain Transaction.
 */
package cn.yf.tecw501.phone;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

/**
 * Registers under the name "PHONE".
 */
public class PhoneModule extends Module {

	public PhoneModule() {
		super("PHONE");
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction();
	}
}
