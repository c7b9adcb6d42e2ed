/*
 * Activity base that decides once, in onCreate, whether it is a plug-in edit screen or a plain
 * one. It keeps the incoming bundle and breadcrumb title for subclasses, which read mode and
 * localeBundle after calling super.onCreate. isCanceled lets them tell a Back press apart from a
 * saved edit.
 */
package cn.yf.tecw501.notifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of the notifier screens. Opened with the Locale EDIT_SETTING action it is a plug-in edit
 * screen (LOCALE) for the bundle it is given; any other intent opens it as a plain screen
 * (STANDARD).
 */
public class NotificationPluginActivity extends Activity {
	private static final String TAG = "NotificationPluginActivity";

	public enum Mode {
		STANDARD, LOCALE
	}

	protected Mode mode = Mode.STANDARD;
	protected Bundle localeBundle;
	/**
	 * Becomes true only through Back in LOCALE mode and is never reset.
	 */
	private boolean mIsCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if ("com.twofortyfouram.locale.intent.action.EDIT_SETTING".equals(intent.getAction())) {
			mode = Mode.LOCALE;
			// May be null when the host sends no bundle, so subclasses must check it.
			localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			// The title is built from the host's breadcrumb, the separator string and the current
			// title, in that order.
			setTitle(getString(com.twofortyfouram.locale.api.R.string.twofortyfouram_locale_breadcrumb_format,
					intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB"),
					getString(com.twofortyfouram.locale.api.R.string.twofortyfouram_locale_breadcrumb_separator),
					getTitle()));
		} else {
			// Any other action, including none, opens the plain screen.
			mode = Mode.STANDARD;
		}
		Log.d(TAG, "mode: " + mode);
	}

	/**
	 * Back in LOCALE mode cancels the edit.
	 */
	@Override
	public void onBackPressed() {
		if (mode == Mode.LOCALE)
			mIsCanceled = true;
		super.onBackPressed();
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}
}
