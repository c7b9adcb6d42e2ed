/*
 * Handles broadcasts by sending the device's current language, region and variant to the sync
 * manager under the "languagesync" config. Any action other than the state-change one triggers a
 * send. The state-change action triggers one only when its extra_state equals CONNECTED. Nothing
 * is sent if the language or region is empty.
 */
package cn.yf.tecw501.languagesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

public class LanguageBroadCast extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // State-change broadcasts only count once the link is connected
        if (!"receiver.action.STATE_CHANGE".equals(intent.getAction())
                || intent.getIntExtra("extra_state", DefaultSyncManager.IDLE) == DefaultSyncManager.CONNECTED) {

            String language = Locale.getDefault().getLanguage();
            String region = Locale.getDefault().getCountry();
            String variant = Locale.getDefault().getVariant();
            
            Log.i("LanguageModule","language:"+language + "   region:"+region +"   variant:"+variant);
            
            // The literal text "null" is rejected as well, and the method returns before any
            // record is built.
            if(language == null || language.equals("") || language.equals("null"))
            {
               return ;
            }
            
            if(region == null || region.equals("") || region.equals("null"))
            {
               return ;
            }
            ArrayList<Projo> datas = new ArrayList<Projo>();
            Projo language_phone = new DefaultProjo(EnumSet.allOf(LanguageColumn.class), ProjoType.DATA);
            language_phone.put(LanguageColumn.language,language);
            language_phone.put(LanguageColumn.region,region);
            // The variant is not checked and may be empty; it is sent as it is.
            language_phone.put(LanguageColumn.variant,variant);
            datas.add(language_phone);
            
            // The cmd column of this single record is not filled.
            DefaultSyncManager.getDefault().request(new Config("languagesync"), datas);

        }
    }
    
}
