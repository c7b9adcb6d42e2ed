/*
 * Registers the NOTIFIER module with the sync framework and supplies NotificationTransaction as
 * its transaction. On init it sends the default sync manager one data-type record template that
 * covers every NotificationColumn. The remaining lifecycle overrides only delegate to the base
 * class.
 */
package cn.yf.tecw501.notifier;

import android.content.Context;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class NotificationModule extends cn.yf.tecw501.Module {
	public NotificationModule() {
		super("NOTIFIER");
	}

	@Override
	protected void onFeatureStateChange(String feature, boolean enabled) {
		super.onFeatureStateChange(feature, enabled);
	}

	@Override
	protected void onInit() {
		super.onInit();
		// Runs after the base initialisation, so the column layout is sent as part of init.
		init();
	}

	@Override
	protected void onClear(String address) {
		super.onClear(address);
	}

	@Override
	protected void onConnectivityStateChange(boolean connected) {
		super.onConnectivityStateChange(connected);
	}

	@Override
	protected Transaction createTransaction() {
		return new NotificationTransaction();
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	private void init() {
		ArrayList<Projo> list = new ArrayList<Projo>();
		// The template uses EnumSet.allOf, so adding a column to NotificationColumn adds it here
		// too.
		list.add(new DefaultProjo(EnumSet.allOf(NotificationColumn.class), ProjoType.DATA));
		sendManagerList(list);
	}

	private void sendManagerList(ArrayList<Projo> list) {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		// Uses the same NOTIFIER name as the constructor and NotificationReceiver.
		Config config = new Config("NOTIFIER");
		manager.request(config, list);
	}
}
