/*
 * Declares the "musicsync" module, the same name MusicBroadCast uses when it sends records. Each
 * lifecycle hook only passes through to Module. The module's own behaviour comes from
 * createTransaction, which hands incoming records to MusicTransaction.
 */
package cn.yf.tecw501.musicsync;

import android.content.Context;

import cn.yf.tecw501.Module;
import cn.yf.tecw501.Transaction;

public class MusicModule extends Module {
    public MusicModule() {
        super("musicsync");
    }

    @Override
    protected void onFeatureStateChange(String feature, boolean hasPerm) {
        super.onFeatureStateChange(feature, hasPerm);
    }

    @Override
    protected void onInit() {
        super.onInit();
        init();
    }

    @Override
    protected void onClear(String reason) {
        super.onClear(reason);
    }

    @Override
    protected void onConnectivityStateChange(boolean connectivity) {
        super.onConnectivityStateChange(connectivity);
    }

    @Override
    protected Transaction createTransaction() {
        // Each call returns a new MusicTransaction, so no transaction state is shared between
        // calls.
        return new MusicTransaction();
    }
    
    private void init() {
    }
    
    @Override
    protected void onCreate(Context ctx) {
        super.onCreate(ctx);
    }
}
