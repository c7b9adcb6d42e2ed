/*
 * Registers the weather feature under the module name "WEATHER". Each lifecycle hook only defers
 * to Module, and createTransaction returns a new WeatherTransaction on every call.
 */
package cn.yf.tecw501.weather;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

public class WInfoModule extends Module {
	public WInfoModule() {
		super("WEATHER");
	}

	protected void onFeatureStateChange(String name, boolean state) {
		super.onFeatureStateChange(name, state);
	}

	protected void onClear(String address) {
		super.onClear(address);
	}

	protected void onConnectivityStateChange(boolean isConnected) {
		super.onConnectivityStateChange(isConnected);
	}

	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	protected void onInit() {
		super.onInit();
	}

	protected Transaction createTransaction() {
		return new WeatherTransaction();
	}

}
