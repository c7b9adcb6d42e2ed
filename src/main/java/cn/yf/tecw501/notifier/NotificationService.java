/*
 * Filters each notification event by the mode and package list in the shared preferences file that
 * FireReceiver writes. A notification that passes has its title and text packed into a one-element
 * JSON array, which is broadcast with the package name and time. OFF forwards nothing, EXCLUDE
 * skips listed packages and INCLUDE forwards only listed ones. The preferences are read again on
 * every event, so a change applies to the next notification.
 */
package cn.yf.tecw501.notifier;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import cn.yf.tecw501.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessibility service that hears the phone's notifications and, as the saved mode allows,
 * forwards them to NotificationReceiver with the SEND_NOTIFICATION broadcast.
 */
public class NotificationService extends AccessibilityService {
	private static final String TAG = "NotificationService";

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Only notification state changes that carry a Notification are handled; all other events
		// return at once.
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
			return;
		Parcelable data = event.getParcelableData();
		if (!(data instanceof Notification))
			return;
		// String.valueOf keeps this non-null, so the comparisons below cannot fail.
		String packageName = String.valueOf(event.getPackageName());

		SharedPreferences prefs = getSharedPreferences("cn.yf.tecw501_preferences", Context.MODE_MULTI_PROCESS);
		// A mode that was never saved counts as OFF.
		int mode = prefs.getInt("pref_mode", NotificationConstants.Mode.OFF.ordinal());
		boolean listed = false;
		// Entries are whole package names, matched ignoring case: with "com.a,com.b", "COM.A" is
		// listed but "com.ab" is not.
		for (String strPackage : prefs.getString("pref_package_list", "").split(","))
			if (packageName.equalsIgnoreCase(strPackage))
				listed = true;

		// Example: with INCLUDE and a package not in the list, nothing is sent. Any mode value
		// other than these three forwards every package.
		if (mode == NotificationConstants.Mode.OFF.ordinal()
				|| (mode == NotificationConstants.Mode.EXCLUDE.ordinal() && listed)
				|| (mode == NotificationConstants.Mode.INCLUDE.ordinal() && !listed)) {
			Log.d(TAG, "not forwarded: " + packageName);
			return;
		}

		Notification notification = (Notification) data;
		// Title and text come from the notification's extras; a missing one is sent as an empty
		// string.
		CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence body = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
		// When there is no text, the ticker text is used instead.
		if (body == null)
			body = notification.tickerText;

		JSONArray array = new JSONArray();
		try {
			JSONObject notData = new JSONObject();
			notData.put("title", title == null ? "" : title.toString());
			notData.put("body", body == null ? "" : body.toString());
			array.put(notData);
		} catch (JSONException e) {
			Log.e(TAG, "json: " + e);
		}

		Intent intent = new Intent("cn.yf.tecw501.notifier.action.SEND_NOTIFICATION");
		intent.putExtra("tag", NotificationConstants.TAG_NOTIFICATION_SEND);
		intent.putExtra("messageType", "INGENIC_ALERT");
		intent.putExtra("sender", getString(R.string.app_name));
		intent.putExtra("notificationData", array.toString());
		intent.putExtra("packageName", packageName);
		// The time sent is when this service forwards the notification.
		intent.putExtra("time", System.currentTimeMillis());
		sendBroadcast(intent);
		Log.d(TAG, "forwarded: " + packageName);
	}

	@Override
	public void onInterrupt() {
	}
}
