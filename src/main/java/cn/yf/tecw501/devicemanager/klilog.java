/*
 * Logging helpers that write info and error messages under the shared "sync-device" tag.
 */
package cn.yf.tecw501.devicemanager;

import android.util.Log;

public class klilog {

	public static void i(String val){
		Log.i("sync-device", val);
	}
	
	public static void e(String val){
		Log.e("sync-device", val);
	}
}
