/*
 * Registers a sync module named "CAMERA" that tracks whether the camera preview window feature is
 * on, and relays connection and feature changes to a preview window set through setServer. All
 * state is static, so every instance shares one window, callback and flag. Constructing an
 * instance rereads the feature state from DefaultSyncManager and clears the window. A dropped
 * connection closes the window without notifying, and turning the feature off starts
 * CameraWindowService with request id 101.
 */
package cn.yf.tecw501.camera;

import android.content.Intent;
import android.util.Log;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Transaction;

import java.util.UUID;

public class CameraModule extends cn.yf.tecw501.Module {

	private static CameraWindowService.PreviewWindow mServer = null;
	private static DefaultSyncManager.OnChannelCallBack mCallback = null;
	/**
	 * Read through getWindowSetting; written by the constructor and by onFeatureStateChange.
	 */
	private static boolean mSettingHasWindow = false;
	
	public CameraModule() {
		super("CAMERA", new String[] { "camera_window_settings" });
		mSettingHasWindow = DefaultSyncManager.getDefault().isFeatureEnabled("camera_window_settings");
		setServer(null);
	}

	@Override
	protected Transaction createTransaction() {
		return new CameraTransaction();
	}
	
	public static void setServer(CameraWindowService.PreviewWindow server){
		mServer = server;
	}
	
	@Override
	public void onConnectivityStateChange(boolean stus) {
		super.onConnectivityStateChange(stus);
		Log.i("CameraModule", "Phone: connetivity state change: connection is "+ stus);
		// Acts only on a disconnect (false) while a window is set.
		if(!stus && mServer != null){
			Log.i("CameraModule", "will onClosePreviewWindowNoNotify");
			mServer.onClosePreviewWindowNoNotify();
		}
	
	}

	@Override
	public void onFeatureStateChange(String fea, boolean switcher) {
		if(fea.equals("camera_window_settings")){
			mSettingHasWindow = switcher;
			Log.i("CameraModule", "camera_window_settings"+"---------------------------------"+mSettingHasWindow);
			if(mServer != null){
				if(switcher){
					mServer.displayWindow(mSettingHasWindow);
				} else {
					// On switch-off the window is not hidden here; CameraWindowService is asked to
					// handle request 101 instead.
					Intent i = new Intent(mServer.getContext(),CameraWindowService.class);
					i.putExtra("requestId", 101);
					mServer.getContext().startService(i);
				}
			}
		}
	}

	public static boolean getWindowSetting() {
		return mSettingHasWindow;
	}
	
	/**
	 * @param callback the callback to set
	 */
	public static void setChannelCallBack(DefaultSyncManager.OnChannelCallBack callback) {
		mCallback = callback;
	}


	@Override
	public DefaultSyncManager.OnChannelCallBack getChannelCallBack(UUID uuid) {
		return mCallback;
	}
}
