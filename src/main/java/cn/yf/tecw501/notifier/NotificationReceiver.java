/*
 * Turns a SEND_NOTIFICATION broadcast into one notification record and hands it to the default
 * sync manager under the NOTIFIER config. sendMessage copies six intent extras into a record that
 * has every NotificationColumn. Missing string extras are stored as null, and a missing time is
 * stored as 0.
 */
package cn.yf.tecw501.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.EnumSet;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other action is ignored.
		if (intent.getAction().equals("cn.yf.tecw501.notifier.action.SEND_NOTIFICATION")) {
			sendMessage(intent);
		}
	}

	private void sendMessage(Intent intent) {
		String tag = intent.getStringExtra("tag");
		String messageType = intent.getStringExtra("messageType");
		String sender = intent.getStringExtra("sender");
		String notificationData = intent.getStringExtra("notificationData");
		String packageName = intent.getStringExtra("packageName");
		long time = intent.getLongExtra("time", 0);

		// Built the same way as the template NotificationModule registers: all columns, DATA type.
		Projo projo = new DefaultProjo(EnumSet.allOf(NotificationColumn.class), ProjoType.DATA);
		projo.put(NotificationColumn.tag, tag);
		projo.put(NotificationColumn.message_type, messageType);
		projo.put(NotificationColumn.sender, sender);
		projo.put(NotificationColumn.notification_data, notificationData);
		projo.put(NotificationColumn.package_name, packageName);
		// Stored as a primitive long, which boxes to Long and matches the column's declared type.
		projo.put(NotificationColumn.time, time);
		
		System.out.println(">>>>>>>>>>> mNotificationData = " + notificationData);
		System.out.println(">>>>>>>>>>> package_name = " + packageName);
		System.out.println(">>>>>>>>>>> time = " + time);

		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		Config config = new Config("NOTIFIER");
		// Each broadcast produces exactly one request carrying one record; nothing is batched or
		// kept here.
		manager.request(config, projo);
	}
}
