/*
 * Receives the plug-in host's FIRE_SETTING broadcast and copies the mode and package list from its
 * bundle into the preferences file that NotificationService reads on every event. Each applied
 * bundle overwrites both values.
 */
package cn.yf.tecw501.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Locale FIRE_SETTING receiver: applies a fired SETTINGS bundle to the notifier preferences and
 * marks them as set by the plug-in host.
 */
public class FireReceiver extends BroadcastReceiver {
	private static final String TAG = "FireReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
			return;

		Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		// A missing type reads as -1, which matches no ordinal, so such bundles are rejected too.
		if (bundle == null || bundle.getInt("cn.yf.tecw501.INT_TYPE", -1) != NotificationConstants.Type.SETTINGS.ordinal()) {
			Log.w(TAG, "not a settings bundle: " + bundle);
			return;
		}

		// MODE_MULTI_PROCESS and this file name match what NotificationService opens.
		SharedPreferences.Editor editor = context.getSharedPreferences("cn.yf.tecw501_preferences", Context.MODE_MULTI_PROCESS).edit();
		// A bundle without a mode sets OFF, which stops all forwarding.
		editor.putInt("pref_mode", bundle.getInt("cn.yf.tecw501.INT_MODE", NotificationConstants.Mode.OFF.ordinal()));
		// A missing list becomes an empty string, which matches no package.
		editor.putString("pref_package_list", bundle.getString("cn.yf.tecw501.STRING_PACKAGE_LIST", ""));
		// Set on every applied fire and never cleared here.
		editor.putBoolean("pref_tasker_set", true);
		// commit writes synchronously, so the next notification already sees the new values.
		editor.commit();
		Log.d(TAG, "applied: " + bundle);
	}
}
