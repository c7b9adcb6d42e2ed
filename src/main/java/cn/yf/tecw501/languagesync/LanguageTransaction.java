/*
 * Handles incoming language-sync records. When the first record's cmd equals HOLD_PHONE_LANGUAGE,
 * it replies with the device's current language, region and variant under the "languagesync"
 * config. It then lets the base class process the records. Unlike the broadcast receiver, it sends
 * even when the language or region is empty.
 */
package cn.yf.tecw501.languagesync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

public class LanguageTransaction extends Transaction {
    /**
     * The only cmd value, 1, that triggers a locale reply.
     */
    private static int HOLD_PHONE_LANGUAGE = 1;
    private Context mContext;

    @Override
    public void onCreate(Config config, Context context) {
        // The context is stored before the base onCreate runs.
        mContext = context;
        super.onCreate(config, context);
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
    }

    @Override
    public void onStart(ArrayList<Projo> records) {
        // The records must be non-empty, and the first record must carry an Integer cmd for the
        // check below.
        Log.i("LanguageModule","phone info: " + records.get(0).get(LanguageColumn.cmd));
        if (((Integer) records.get(0).get(LanguageColumn.cmd)) == HOLD_PHONE_LANGUAGE) {
            String language = Locale.getDefault().getLanguage();
            String region = Locale.getDefault().getCountry();
            String variant = Locale.getDefault().getVariant();
            
            Log.i("LanguageModule","language:"+language +" region:"+region +" variant:"+variant);
            ArrayList<Projo> datas = new ArrayList<Projo>();
            Projo language_phone = new DefaultProjo(EnumSet.allOf(LanguageColumn.class), ProjoType.DATA);
            language_phone.put(LanguageColumn.language,language);
            language_phone.put(LanguageColumn.region,region);
            language_phone.put(LanguageColumn.variant,variant);
            datas.add(language_phone);
            
            DefaultSyncManager.getDefault().request(new Config("languagesync"), datas);
            
        }
        // The base onStart runs for every record list, whether or not a reply was sent.
        super.onStart(records);
    }

}
