/*
 * Service that holds the LanguageBroadCast receiver for its lifetime. It registers the receiver in
 * onCreate for locale, configuration, bond-state and link-state actions, and unregisters it in
 * onDestroy. It does not support binding, and it asks to be restarted if killed.
 */
package cn.yf.tecw501.languagesync;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import cn.yf.tecw501.DefaultSyncManager;

public class LanguageService extends Service {
    LanguageBroadCast mBroadCast;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("LanguageModule", "LanguageService oncreate");
        mBroadCast = new LanguageBroadCast();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        mIntentFilter.addAction("receiver.action.STATE_CHANGE");
        registerReceiver(mBroadCast, mIntentFilter);
        // Registration must come before this broadcast so the receiver gets it and sends the
        // locale at once if the link is already connected.
        Intent i = new Intent("receiver.action.STATE_CHANGE");
        int state = DefaultSyncManager.getDefault().getState();
        i.putExtra("extra_state", state);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("LanguageModule", "unregisterReceiver onDestroy");
        unregisterReceiver(mBroadCast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        return START_STICKY;
    }

}
