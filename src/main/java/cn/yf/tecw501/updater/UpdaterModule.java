/*
 * Module that names itself UPDATER. Its onCreate adds nothing to the base setup, and each
 * transaction it creates is a plain Transaction.
 */
package cn.yf.tecw501.updater;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

/**
 * Registers under the name "UPDATER".
 */
public class UpdaterModule extends Module {

	public UpdaterModule() {
		super("UPDATER");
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
