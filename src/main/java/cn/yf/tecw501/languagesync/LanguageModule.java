/*
 * Module registered as "languagesync" that keeps the language service running and sends a first
 * record to the sync manager. onCreate stores the context and starts the service.
 * onFeatureStateChange stops or starts that same service when the "languagesync" feature is
 * switched off or on. onInit sends one record, with no values put, under the same config.
 */
package cn.yf.tecw501.languagesync;

import android.content.Context;
import android.content.Intent;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class LanguageModule extends cn.yf.tecw501.Module {
    /**
     * Set in onCreate; onFeatureStateChange uses it, so onCreate must run before any feature
     * change arrives.
     */
    private Context mContext;

    public LanguageModule() {
        super("languagesync");
    }

    @Override
    protected void onFeatureStateChange(String feature, boolean enabled) {
        super.onFeatureStateChange(feature, enabled);
        // Setting the package makes the service intent explicit, which newer Android versions
        // require for startService and stopService.
        Intent mIntent = new Intent("cn.yf.tecw501.languagesync.action").setPackage(mContext.getPackageName());
        if (feature.equals("languagesync")) {
            if (!enabled) {
                mContext.stopService(mIntent);
            } else {
                mContext.startService(mIntent);
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The start-up record is sent only after the base init has run.
        init();
    }

    @Override
    protected void onClear(String transactionKey) {
        super.onClear(transactionKey);

    }

    @Override
    protected void onConnectivityStateChange(boolean connected) {
        super.onConnectivityStateChange(connected);

    }

    @Override
    protected Transaction createTransaction() {
        return new LanguageTransaction();
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        mContext = context;
        // The service is started as soon as the module is created, whatever the feature state.
        Intent mIntent = new Intent("cn.yf.tecw501.languagesync.action").setPackage(mContext.getPackageName());
        mContext.startService(mIntent);
    }

    private void init() {
        
        ArrayList<Projo> datas = new ArrayList<Projo>();
        Projo recognize_tool = new DefaultProjo(EnumSet.allOf(LanguageColumn.class), ProjoType.DATA);
        // All columns are allowed on this record, but none is given a value before it is sent.
        datas.add(recognize_tool);
        sendManagerList(datas);
    }

    private void sendManagerList(ArrayList<Projo> datas) {
        DefaultSyncManager manager = DefaultSyncManager.getDefault();
        Config config = new Config("languagesync");
        manager.request(config, datas);
    }

}
