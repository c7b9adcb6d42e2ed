/*
 * Settings screen that edits one text value, shows it as its preference title, and sends it to the
 * sync manager under the "GENERAL" config. Saving a new value sends it at once as a one-record
 * list. Tapping the "sync_ota_url" entry sends again the title of each tracked preference. Each
 * record carries settings type 40 with the text as its data.
 */
package cn.yf.tecw501.generalsettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.R;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

public class OtaUrlSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    final String KEY_SYNC_OTA_URL = "sync_ota_url";
    final String[] keys = { "ota_url_pref" };

    /**
     * Preferences whose titles are sent when the sync entry is tapped; onCreate adds only the text
     * preference.
     */
    ArrayList<Preference> mPreferences = new ArrayList<Preference>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Values are read from and saved to this named shared-preferences file rather than the
        // default one.
        getPreferenceManager().setSharedPreferencesName(
                "respond_via_sms_prefs");
        addPreferencesFromResource(R.xml.ota_url_preferences);

        EditTextPreference pref = (EditTextPreference)findPreference("ota_url_pref");
        // The title mirrors the saved text, so the sync click can read the current value from
        // getTitle().
        pref.setTitle(pref.getText());
        pref.setOnPreferenceChangeListener(this);
        mPreferences.add(pref);
        
        findPreference("sync_ota_url").setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {        
        Log.i("Generalsettings", "------------------>Change ota url");
        // The title is updated before the request so that a later sync click sends the new value.
        preference.setTitle((String)newValue);
        Projo data = new DefaultProjo(EnumSet.allOf(GeneralsettingsColumn.class), ProjoType.DATA);
        data.put(GeneralsettingsColumn.setings_type, 40);
        data.put(GeneralsettingsColumn.setings_data, newValue);
        Config config = new Config("GENERAL");
        
        ArrayList<Projo> datas = new ArrayList<Projo>(1);
        datas.add(data);
        
        DefaultSyncManager.getDefault().request(config, datas);
        // Returning true lets the framework save the new text to the preference.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(KEY_SYNC_OTA_URL)) {
            Config config = new Config("GENERAL");
            ArrayList<Projo> datas = new ArrayList<Projo>(1);
            Preference pre = null;
            for (Iterator iterator = mPreferences.iterator(); iterator.hasNext();) {
                pre = (Preference)iterator.next();
                Projo data = new DefaultProjo(EnumSet.allOf(GeneralsettingsColumn.class), ProjoType.DATA);
                data.put(GeneralsettingsColumn.setings_type, 40);
                // The title is sent here, a CharSequence, whereas onPreferenceChange sends the raw
                // new value.
                data.put(GeneralsettingsColumn.setings_data, pre.getTitle());
                datas.add(data);
                Log.i("Generalsettings", "------------------>sync ota url: " + pre.getTitle());
            }
            
            DefaultSyncManager.getDefault().request(config, datas);

        }
        return true;
    }

}
