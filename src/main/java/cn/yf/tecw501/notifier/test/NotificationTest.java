/*
 * Posts mock SMS, email and call notifications to the status bar and, for each one, broadcasts a
 * matching alert intent that carries the title and body as a JSON array. onCreate looks up the
 * views and wires the listeners once. onResume re-reads the secure accessibility settings each
 * time the screen returns to the foreground. The SMS and email buttons are shown only while this
 * app's notification accessibility service is listed as enabled; otherwise a warning button that
 * opens the accessibility settings is shown instead.
 */
package cn.yf.tecw501.notifier.test;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import cn.yf.tecw501.R;
import cn.yf.tecw501.notifier.NotificationConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTest extends Activity {

	private Button smsNotificationBtn;
	private Button emailNotificationBtn;
	private Button callNotificationBtn;
	private Button notifierServiceError;

	private NotificationManager mNotificationManager;
	/**
	 * Inside the anonymous listener `this` refers to the listener, so this field supplies the
	 * activity to setLatestEventInfo.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_test);

		// This must run before onResume, because checkAccessibilityService uses the button fields
		// assigned here.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checking here rather than in onCreate lets the buttons update when the user comes back
		// from the accessibility settings screen.
		checkAccessibilityService();
	}

	private void initViews() {
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		smsNotificationBtn = (Button) findViewById(R.id.sms_notification_btn);
		emailNotificationBtn = (Button) findViewById(R.id.email_notification_btn);
		callNotificationBtn = (Button) findViewById(R.id.call_notification_btn);
		notifierServiceError = (Button) findViewById(R.id.notifer_service_warn_btn);
		smsNotificationBtn.setOnClickListener(listener);
		emailNotificationBtn.setOnClickListener(listener);
		callNotificationBtn.setOnClickListener(listener);

		notifierServiceError.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the user enables the service there, onResume runs again and swaps the
				// warning button for the mock buttons.
				startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			}
		});
	}

	/**
	 * As a field initializer, listener already exists when initViews attaches it to the three
	 * buttons; clicks on any other view fall to the default branch and do nothing.
	 */
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.sms_notification_btn:
				sendSMSNotification();
				break;
			case R.id.email_notification_btn:
				sendEmailNotification();
				break;
			case R.id.call_notification_btn:
				sendCallNotification();
				break;

			default:
				break;
			}
		}

		private void sendCallNotification() {
			Notification lNotification = new Notification();
			lNotification.icon = R.drawable.call;
			lNotification.flags = Notification.FLAG_AUTO_CANCEL;
			String title = getString(R.string.mock_call_notification_title);
			String message = getString(R.string.mock_call_notification_content);
			// The content intent is null, so no activity is tied to this notification.
			lNotification.setLatestEventInfo(mContext, title, message, null);
			// All three mocks use ID 0, so posting any of them replaces whichever mock is
			// currently shown.
			mNotificationManager.notify(0, lNotification);

			// 模拟拨号通知
			String packageName = "com.android.phone";

			// The packageName extra names the phone app as the source of this mock alert, not this
			// app.
			sendToSync(packageName, title, message);
		}

		private void sendEmailNotification() {
			Notification lNotification = new Notification();
			lNotification.icon = R.drawable.email;
			lNotification.flags = Notification.FLAG_AUTO_CANCEL;
			String title = getString(R.string.mock_email_notification_title);
			String message = getString(R.string.mock_email_notification_content);
			lNotification.setLatestEventInfo(mContext, title, message, null);
			mNotificationManager.notify(0, lNotification);

			// 模拟邮件通知
			String packageName = "com.google.android.gm";
			// The alert is attributed to the mail app package rather than this one.
			sendToSync(packageName, title, message);
		}

		private void sendSMSNotification() {
			Notification lNotification = new Notification();
			lNotification.icon = R.drawable.message;
			lNotification.flags = Notification.FLAG_AUTO_CANCEL;
			String title = getString(R.string.mock_sms_notification_title);
			String message = getString(R.string.mock_sms_notification_content);
			lNotification.setLatestEventInfo(mContext, title, message, null);
			mNotificationManager.notify(0, lNotification);

			// 模拟短信通知
			String packageName = "com.android.mms";
			// The alert is attributed to the messaging app package rather than this one.
			sendToSync(packageName, title, message);
		}
	};

	public void checkAccessibilityService() {
		// Starting at 0 means that a missing ACCESSIBILITY_ENABLED setting, whose exception is
		// swallowed below, counts as disabled.
		int accessibilityEnabled = 0;
		boolean accessibilityFound = false;
		try {
			accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}

		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			// The value is a colon-separated list of package/class entries. For example,
			// "x/y:cn.yf.tecw501/cn.yf.tecw501.notifier.NotificationService" matches on its second
			// entry.
			String settingValue = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();

					// The match ignores case but must cover the whole entry, so a short component
					// name such as "/.notifier.NotificationService" would not match.
					if (accessibilityService.equalsIgnoreCase("cn.yf.tecw501/cn.yf.tecw501.notifier.NotificationService")) {
						accessibilityFound = true;
						break;
					}
				}
			}
		}

		// Only the email and SMS buttons are toggled; the call button keeps whatever visibility
		// the layout gives it.
		if (!accessibilityFound) {
			notifierServiceError.setVisibility(View.VISIBLE);
			emailNotificationBtn.setVisibility(View.GONE);
			smsNotificationBtn.setVisibility(View.GONE);
		} else {
			notifierServiceError.setVisibility(View.GONE);
			emailNotificationBtn.setVisibility(View.VISIBLE);
			smsNotificationBtn.setVisibility(View.VISIBLE);
		}
	}

	private void sendToSync(String packageName, String title, String notificationText) {
		// Both arguments must be non-null, because trim is called on them directly.
		String lTitle = title.trim();
		String lNotificationText = notificationText.trim();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", lTitle);
		data.put("body", lNotificationText);

		JSONObject notData = new JSONObject(data);

		JSONArray array = new JSONArray();
		array.put(notData);

		// The result is a one-element array such as [{"title":"T","body":"B"}]; key order comes
		// from the HashMap and is not fixed.
		String notificationData = array.toString();

		// Wall-clock milliseconds since the epoch, sent as the "time" extra.
		long notification_last_sent = System.currentTimeMillis();

		// 发送广播
		Intent intent = new Intent("cn.yf.tecw501.notifier.action.SEND_NOTIFICATION");
		intent.putExtra("tag", NotificationConstants.TAG_NOTIFICATION_TEST);
		intent.putExtra("messageType", "INGENIC_ALERT");
		intent.putExtra("sender", getString(R.string.app_name));
		intent.putExtra("notificationData", notificationData);
		intent.putExtra("packageName", packageName);
		intent.putExtra("time", notification_last_sent);
		// The intent names only an action, so any receiver registered for that action gets it.
		sendBroadcast(intent);
	}

}
