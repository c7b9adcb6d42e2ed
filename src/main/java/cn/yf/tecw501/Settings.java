/*
 * Preference screen where the user picks a supported media-button player and toggles timeout
 * notifications and the camera preview window; it also holds a sync-mode list that is never shown.
 * onPostCreate inflates the preferences, fills the player whitelist and attaches
 * onPreferenceChange to each preference. onResume rebuilds the player list from installed
 * media-button receivers and restores the stored choice. Mode and timeout changes go through a
 * Handler to DefaultSyncManager, and the chosen player is written to the "remote_music_propties"
 * shared preferences that onResume reads back.
 */
package cn.yf.tecw501;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import cn.yf.tecw501.data.ModeSendCmd;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;
import java.util.List;

public class Settings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ListPreference mMode;
	private CheckBoxPreference mTimeoutNotificationSettings;
	private CheckBoxPreference cameraPreviewSetting;
	
	/**
	 * Parallel lists: index i of the package names matches index i of the labels. initMusicAppList
	 * rebuilds both on each resume.
	 */
	ArrayList<String> entryValuesPackageName = new ArrayList<String>();
	ArrayList<String> entryLabel = new ArrayList<String>();
	/**
	 * Whitelist of player package names. Only installed media-button receivers whose package
	 * appears here are offered to the user.
	 */
	ArrayList<String> CanControlMusic = new ArrayList<String>();
	private Handler mHandler;
	private ListPreference rc_music_control;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// find the app that can control the music
		CanControlMusic.clear();
		// The list is cleared first so a repeated onPostCreate does not add duplicates. Index 1 is
		// the fallback package that onResume selects when nothing was saved.
		CanControlMusic.add("com.sds.android.ttpod");// 0
		CanControlMusic.add("com.google.android.music");// 1
		CanControlMusic.add("com.miui.player");// 2
		CanControlMusic.add("com.htc.music");// 3
		CanControlMusic.add("com.rdio.android");// 4
		CanControlMusic.add("com.sonyericsson.music");// 5
		CanControlMusic.add("com.andrew.apollo");// 6
		CanControlMusic.add("com.real.IMP");// 7
		CanControlMusic.add("com.samsung.sec.android"); // 8
		CanControlMusic.add("com.amazon.mp3");// 9

		 mMode = (ListPreference)findPreference("mode_settings");
		 mMode.setOnPreferenceChangeListener(this);
		 // The mode list is taken off the screen so it is never shown, but its listener stays
		 // attached.
		 getPreferenceScreen().removePreference(mMode);

		rc_music_control = (ListPreference) findPreference("rc_music_key_values");
		rc_music_control.setOnPreferenceChangeListener(this);

		mTimeoutNotificationSettings = (CheckBoxPreference) findPreference("notification_settings");
		mTimeoutNotificationSettings.setOnPreferenceChangeListener(this);

		cameraPreviewSetting = (CheckBoxPreference) findPreference("camera_window_settings");
		cameraPreviewSetting.setOnPreferenceChangeListener(this);
		// The Handler is created on the thread running onPostCreate. Messages posted from
		// onPreferenceChange are therefore handled on that same thread after the callback returns.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x01: {
					int mode = msg.arg1;
					DefaultSyncManager manager = DefaultSyncManager.getDefault();
					// The mode command is sent to the peer before local listeners are told of the
					// change.
					sendModeCmd(mode);
					manager.notifyModeChanged(mode);
					break;
				}
				case 0X02: {
					// arg1 carries the flag as 1 or 0, as set in onPreferenceChange.
					boolean isOpen = msg.arg1 == 1 ? true : false;
					DefaultSyncManager.getDefault().notifyTimeoutNotificationChange(
							isOpen);
					break;
				}
				default:
					break;
				}
				
			}
		};
	}

	private void initMusicAppList() {

		PackageManager pm = getPackageManager();
		// Any app with a receiver that answers the media-button intent is a candidate player.
		List<ResolveInfo> rs = pm.queryBroadcastReceivers(new Intent(
				Intent.ACTION_MEDIA_BUTTON),
				PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
		if (rs != null && rs.size() > 0) {
			Log.e("handan", rs.toString());
			// clear the data
			entryValuesPackageName.clear();
			entryLabel.clear();

			for (int i = 0; i < rs.size(); i++) {

				Log.e("handan",
						"packageName:"
								+ rs.get(i).activityInfo.applicationInfo.packageName);
				Log.e("handan", "loadLabel:" + rs.get(i).loadLabel(pm));
				Log.e("handan", "loadLabel:" + rs.get(i).loadIcon(pm));
				// add the app that you just want to
				if (CanControlMusic
						.contains(rs.get(i).activityInfo.applicationInfo.packageName)) {
					entryValuesPackageName
							.add(rs.get(i).activityInfo.applicationInfo.packageName);
					entryLabel.add(rs.get(i).loadLabel(pm).toString());
				}
			}

		} else {
			// clear the data
			entryValuesPackageName.clear();
			entryLabel.clear();
			Log.e("handan", "rs is null");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		DefaultSyncManager.getDefault();
		// get the whole music control app the phone have
		initMusicAppList();

		// hide the music control key when no supported player is installed
		if (entryValuesPackageName
				.size() != 0 && entryLabel.size() != 0) {

			// setting the selected values
			rc_music_control.setEntries(entryLabel
					.toArray(new String[entryLabel.size()]));
			rc_music_control.setEntryValues(entryValuesPackageName
					.toArray(new String[entryValuesPackageName.size()]));

			// Reads the last chosen package; "NOPlayer" marks that nothing was ever saved.
			// Example: with list [X, fallback] and nothing saved, indexOf gives 1, so the summary
			// and value become the fallback's label and package.
			SharedPreferences settings = this.getSharedPreferences(
					"remote_music_propties", MODE_PRIVATE);
			String defaultValues = settings
					.getString("packagename", "NOPlayer");

			// if the musicplay app is in the app list we selected
			if (entryValuesPackageName.contains(defaultValues)) {

				rc_music_control.setSummary(entryLabel.get(entryValuesPackageName.indexOf(defaultValues)));
				
				rc_music_control.setValue(defaultValues);
				
			} else if (entryValuesPackageName.contains("com.google.android.music")
					&& defaultValues.equals("NOPlayer")) {
				rc_music_control.setSummary(entryLabel.get(entryValuesPackageName
						.indexOf("com.google.android.music")));
				
				rc_music_control.setValue("com.google.android.music");
			} else {
				// This branch covers a saved package that is no longer installed, and leaves the
				// value unset.
				rc_music_control.setSummary("please select watch control's music play");
			}

		} else {

			// With no whitelisted player installed, the player list is taken off the screen.
			getPreferenceScreen().removePreference(rc_music_control);

		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only handled preferences set ret. The player branch keeps false so the framework does
		// not store the value itself; setValue does that after the summary and shared preferences
		// are updated.
		boolean ret = false;
		
		if (preference == mMode) {
			
			// The list value is a numeric string, so "2" becomes mode 2.
			int mode = Integer.valueOf(newValue.toString());
			
			Message message = mHandler.obtainMessage(0x01);
			message.arg1 = mode;
			message.sendToTarget();
			ret = true;
			
		} else if (preference == cameraPreviewSetting) {
			
			// The preference key names the feature, and the checkbox state is its new value.
			DefaultSyncManager.getDefault().featureStateChange(preference.getKey(), (Boolean)newValue);
			
			ret = true;
		} else if (preference == mTimeoutNotificationSettings) {
			
			boolean isOpen = (Boolean) newValue;
			
			Message message = mHandler.obtainMessage(0x02);
			message.arg1 = isOpen ? 1 : 0;
			message.sendToTarget();
			ret = true;
			
		} else if (preference == rc_music_control) {
			
			// This index into the current entries is used to copy the chosen label into the
			// summary and the "appName" key.
			int index = rc_music_control.findIndexOfValue((String) newValue);
			
			rc_music_control.setSummary(rc_music_control.getEntries()[index]);
			
			SharedPreferences settings = this.getSharedPreferences(
					"remote_music_propties", MODE_PRIVATE);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("packagename", newValue.toString());
			editor.putString("appName",
					rc_music_control.getEntries()[index].toString());
			// commit writes synchronously, so a later onResume reading the same file sees the new
			// package.
			editor.commit();
			// making the listPrefence to commit the new packagename value
			rc_music_control.setValue((String) newValue);
		}
		return ret;
	}

	/**
	 * Wraps the mode in one ModeSendCmd and requests it on the "SYSTEM" config, the name
	 * SystemModule registers under.
	 */
	private void sendModeCmd(int mode) {
	    	Config config = new Config("SYSTEM");
	    	ArrayList<Projo> datas = new ArrayList<Projo>();
	    	ModeSendCmd cmd = new ModeSendCmd();
	    	cmd.put(ModeSendCmd.ModeSendColumn.mode, mode);
	    	datas.add(cmd);
	    	DefaultSyncManager manager = DefaultSyncManager.getDefault();
	    	manager.request(config, datas);
	}

}
