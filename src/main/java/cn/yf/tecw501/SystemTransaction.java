/*
 * Transaction subclass whose only override defers entirely to the base class.
 */
package cn.yf.tecw501;

import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

public class SystemTransaction extends Transaction {

	/**
	 * Incoming SYSTEM records get only the base Transaction handling.
	 */
	@Override
	public void onStart(ArrayList<Projo> datas) {
		super.onStart(datas);
	}
}
