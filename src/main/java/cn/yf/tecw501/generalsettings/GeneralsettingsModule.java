/*
 * Registers a module under the key "GENERAL" whose create hook does nothing and which hands each
 * new transaction to a GeneralsettingsTransaction.
 */
package cn.yf.tecw501.generalsettings;

import android.content.Context;

import cn.yf.tecw501.Transaction;

/**
 * 主要用于某些通用的配置同步功能
 */
public class GeneralsettingsModule extends cn.yf.tecw501.Module {
    
    public GeneralsettingsModule() {
        super("GENERAL");
    }
    
    @Override
    protected void onCreate(Context context) {
    }
    
    @Override
    protected Transaction createTransaction() {
        return new GeneralsettingsTransaction();
    }
}
