/*
 * Overrides onStart only to delegate to Transaction, so the list of Projo records reaches the base
 * handling unchanged.
 */
package cn.yf.tecw501.notifier;

import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

/**
 * NOTIFIER records from the watch get only the base Transaction handling.
 */
public class NotificationTransaction extends Transaction {

	@Override
	public void onStart(ArrayList<Projo> datas) {
		super.onStart(datas);
	}
}
