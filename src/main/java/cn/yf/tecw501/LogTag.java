/*
 * Static logging helpers under the tag "Sync". Tran adds a <TRAN> prefix at debug level, and
 * printExp logs at error level with the stack trace.
 */
package cn.yf.tecw501;

import android.util.Log;

/**
 * Log tags of the sync framework.
 */
public class LogTag {

	private static final String TAG = "Sync";

	/**
	 * Transaction messages.
	 */
	public static class Tran {
		public static void d(String msg) {
			Log.d(TAG, "<TRAN>" + msg);
		}
	}

	public static void printExp(String prefix, Throwable e) {
		Log.e(TAG, prefix + e.getMessage(), e);
	}
}
