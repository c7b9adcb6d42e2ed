/*
 * Lets the user choose which installed apps' notifications are filtered, and whether the chosen
 * list is included or excluded. Depending on the inherited mode, it works either as the app's own
 * settings screen or as a plugin configuration screen. onResume restores the filter mode from
 * shared preferences or from the incoming plugin bundle, then checks that the notification
 * accessibility service is enabled. Only if it is does onResume start a worker thread that builds
 * the sorted app list and posts the adapter to mHandler on the main thread. finish and
 * onSaveInstanceState both call save, which writes the selection to preferences or returns it as
 * the activity result.
 */
package cn.yf.tecw501.notifier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.yf.tecw501.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationActivity extends NotificationPluginActivity {
	private final String TAG = "NotificationActivity";
	private ListView mPackageList;
	private TextView mTaskerNoticeText;
	private Button mAccessibilityErrorText;
	private SharedPreferences sharedPreferences;
	private Spinner mModeSpinner;
	/**
	 * Current filter mode, set by the spinner listener from the spinner position. Because save
	 * persists its ordinal, the entries of R.array.modes must stay in Mode's order: OFF, EXCLUDE,
	 * INCLUDE.
	 */
	private NotificationConstants.Mode mMode;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 carries the finished ApplicationAdapter built by LoadApps; other codes
				// are ignored.
				mPackageList.setAdapter((ApplicationAdapter) msg.obj);

				// hide the loading progress indicator
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				Log.d(TAG, "load apps finish.");
				break;
			}
			super.handleMessage(msg);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_notification, menu);

        // As a plugin configuration screen there is no link to the app's settings.
        if (mode == Mode.LOCALE)
            menu.removeItem(R.id.settings);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Routes the panel-level menu callback into the same handling as the options menu.
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (item.getItemId()) {
        case R.id.settings:
            startActivity(new Intent(this, cn.yf.tecw501.Settings.class));
            break;
        // This item asks whether to clear the current selection. On yes it empties the adapter's
        // selected list; nothing is stored until save runs.
        case R.id.select_all:
            builder.setTitle(R.string.clear_selection);
            builder.setMessage(getString(R.string.clear_selection_question));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ApplicationAdapter mApplicationAdapter = (ApplicationAdapter) mPackageList.getAdapter();

                    if (mPackageList != null && mApplicationAdapter != null &&
                            mApplicationAdapter.mSelectedList != null) {
                        mApplicationAdapter.mSelectedList.clear();

                        // Redraws every visible row so the rows reflect the emptied selection.
                        mPackageList.invalidateViews();
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
            break;
        case R.id.quit:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

	@Override
	protected void onResume() {
		super.onResume();

		if (mode == Mode.STANDARD) {
			// MODE_MULTI_PROCESS makes the framework reload the file when values were written by
			// another process. LoadApps and save reuse this same object, so it is only assigned
			// when mode is STANDARD.
			sharedPreferences = getSharedPreferences("cn.yf.tecw501_preferences", Context.MODE_MULTI_PROCESS);

			if (sharedPreferences.getBoolean("pref_tasker_set", false))
				mTaskerNoticeText.setVisibility(View.VISIBLE);
			// Defaults to OFF, ordinal 0, when nothing was stored. mMode follows through the
			// spinner's selection listener rather than being set directly.
			mModeSpinner.setSelection(sharedPreferences.getInt("pref_mode", NotificationConstants.Mode.OFF.ordinal()));

			// Legacy include/exclude flag, kept for backwards compatibility
			if (sharedPreferences.contains("excludeMode")) {
				// The legacy flag overrides pref_mode: true selects EXCLUDE (1) and false selects
				// INCLUDE (2). save removes the key, so it only applies until the next save.
				if (sharedPreferences.getBoolean("excludeMode", false))
					mModeSpinner.setSelection(NotificationConstants.Mode.EXCLUDE.ordinal());
				else
					mModeSpinner.setSelection(NotificationConstants.Mode.INCLUDE.ordinal());
			}
		} else if (mode == Mode.LOCALE && localeBundle != null) {
			// Reads the mode back from the bundle a previous save returned, under the same
			// INT_MODE key.
			mModeSpinner.setSelection(localeBundle.getInt("cn.yf.tecw501.INT_MODE", NotificationConstants.Mode.OFF.ordinal()));
		}

		// Must run before the check below, because it disables the list when the service is off,
		// and that also skips loading apps.
		checkAccessibilityService();
		
		// Each resume starts a new load whose adapter replaces the current one. That load rebuilds
		// the selection from the saved list, not from the adapter on screen.
		if (mPackageList.isEnabled())
		    new Thread(mThread).start();
	}

	Runnable mThread = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "load apps start.");
			LoadApps();
		}
	};

	@Override
	public void finish() {
		// A disabled list means the service was off and no apps were loaded, so there is no
		// selection to save.
		if (!mPackageList.isEnabled())
			super.finish();
		else {
			save();
			super.finish();
		}
	}

	private void initViews() {
		mPackageList = (ListView) findViewById(R.id.package_list);
		mModeSpinner = (Spinner) findViewById(R.id.mode_spinner);
		mTaskerNoticeText = (TextView) findViewById(R.id.warn_tasker);
		mAccessibilityErrorText = (Button) findViewById(R.id.accessibility_ask);
		mAccessibilityErrorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.modes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mModeSpinner.setAdapter(adapter);
		mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner position maps directly to an ordinal; for example, position 2 gives
				// INCLUDE.
				mMode = NotificationConstants.Mode.values()[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mMode = NotificationConstants.Mode.OFF;
			}
		});
	}

	public void checkAccessibilityService() {
		int accessibilityEnabled = 0;
		boolean accessibilityFound = false;
		try {
			// If the setting is missing, accessibilityEnabled stays 0, which is handled the same
			// as disabled.
			accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			// Fail gracefully
		}

		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String componentName = mStringColonSplitter.next();
					// Compares each colon-separated flattened component name, case-insensitively,
					// against this app's NotificationService.
					if (componentName.equalsIgnoreCase("cn.yf.tecw501/cn.yf.tecw501.notifier.NotificationService")) {
						accessibilityFound = true;
						break;
					}
				}
			}
		}

		// Displays the error text if notifier isn't activated
		if (!accessibilityFound) {
			if (mAccessibilityErrorText != null)
				mAccessibilityErrorText.setVisibility(View.VISIBLE);
			if (mModeSpinner != null)
				mModeSpinner.setVisibility(View.GONE);
			// The list's enabled state is the flag that onResume and finish read to decide whether
			// to load apps and save.
			if (mPackageList != null)
				mPackageList.setEnabled(false);
			findViewById(R.id.textview_notice).setVisibility(View.GONE);
			// The empty view serves as the loading indicator, so it is hidden when no load will
			// start.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		} else {
			if (mAccessibilityErrorText != null)
				mAccessibilityErrorText.setVisibility(View.GONE);
			if (mModeSpinner != null)
				mModeSpinner.setVisibility(View.VISIBLE);
			if (mPackageList != null)
				mPackageList.setEnabled(true);
			findViewById(R.id.textview_notice).setVisibility(View.VISIBLE);
			// The loading indicator stays visible until mHandler hides it when the adapter
			// arrives.
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		save();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Joins the unique, non-empty selected package names with commas; for example, the selection
	 * [a, b, a, ""] becomes "a,b". The result is stored with the mode in preferences (STANDARD) or
	 * returned as the plugin result (LOCALE).
	 */
	public void save() {
		String selectedPackages = "";

		ArrayList<String> tmpArray = new ArrayList<String>();
		ApplicationAdapter mApplicationAdapter = (ApplicationAdapter) mPackageList.getAdapter();

		if (mPackageList != null && mApplicationAdapter != null) {
			for (String strPackage : mApplicationAdapter.mSelectedList) {
				// tmpArray only deduplicates; the output keeps the order of the adapter's selected
				// list.
				if (!strPackage.isEmpty() && !tmpArray.contains(strPackage)) {
					tmpArray.add(strPackage);
					selectedPackages = selectedPackages + strPackage + ",";
				}
			}
			tmpArray.clear();

			// Drops the trailing comma left by the loop.
			if (!selectedPackages.isEmpty())
				selectedPackages = selectedPackages.substring(0, selectedPackages.length() - 1);

			if (mode == Mode.STANDARD) {
			    SharedPreferences.Editor editor = sharedPreferences.edit();
			    
			    editor.putInt("pref_mode", mMode.ordinal());
				editor.putString("pref_package_list", selectedPackages);
				// Clearing pref_tasker_set hides that notice on the next resume, and removing
				// excludeMode makes pref_mode authoritative from now on.
				editor.remove("pref_tasker_set");
				// Doesn't bother to check if it exists, if it is we are
				// removing it, and if not, not creating it
				editor.remove("excludeMode");
				// commit writes synchronously, so the values are on disk before the marker file's
				// timestamp changes.
				editor.commit();

				// Every save touches this marker file, creating it first if needed. An IOException
				// is only printed, and setLastModified still runs.
				File watchFile = new File(getFilesDir() + "PrefsChanged.none");
				if (!watchFile.exists()) {
					try {
                        watchFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
				}
				watchFile.setLastModified(System.currentTimeMillis());
			} else if (mode == Mode.LOCALE && !isCanceled()) {
				final Intent resultIntent = new Intent();
				
				final Bundle resultBundle = new Bundle();
				resultBundle.putInt("cn.yf.tecw501.INT_VERSION_CODE", NotificationConstants.getVersionCode(getApplicationContext()));
				// The SETTINGS type marks the bundle as a filter configuration rather than a
				// NOTIFICATION.
				resultBundle.putInt("cn.yf.tecw501.INT_TYPE", NotificationConstants.Type.SETTINGS.ordinal());
				resultBundle.putInt("cn.yf.tecw501.INT_MODE", mMode.ordinal());
				resultBundle.putString("cn.yf.tecw501.STRING_PACKAGE_LIST", selectedPackages);
				
				String blurb = "";
				// The blurb is the spinner label of the chosen mode. Array index equals ordinal,
				// so EXCLUDE (1) and INCLUDE (2) pick entries 1 and 2.
				switch (mMode) {
				case OFF:
				    blurb = getResources().getStringArray(R.array.modes)[0];
					break;
				case INCLUDE:
				    blurb = getResources().getStringArray(R.array.modes)[2];
					break;
				case EXCLUDE:
					blurb = getResources().getStringArray(R.array.modes)[1];
					break;
				default:
					break;
				}
				Log.i("cn.yf.tecw501", resultBundle.toString());
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

				setResult(RESULT_OK, resultIntent);
			}
		}
	}

	/**
	 * Orders apps by their visible label, ignoring case. Labels are loaded on every comparison,
	 * which adds to the cost of sorting on the worker thread.
	 */
	public class AppComparator implements Comparator<ApplicationInfo> {
		final PackageManager pm;

		public AppComparator(Context context) {
			pm = context.getPackageManager();
		}

		@Override
		public int compare(ApplicationInfo app1, ApplicationInfo app2) {
			String strApp1 = app1.loadLabel(pm).toString();
			String strApp2 = app2.loadLabel(pm).toString();

			return strApp1.compareToIgnoreCase(strApp2);
		}
	}

	/**
	 * Runs on the worker thread started by onResume and must never touch views directly.
	 */
	private void LoadApps() {

		List<PackageInfo> pkgAppsList = null;
		List<ApplicationInfo> appsList = null;

		PackageManager pm = getPackageManager();

		// Fall back to the application list if the package list can't be read
		try {
			// If reading packages throws, the application list is used instead. That list skips
			// the system-app filter below, so system apps are included.
			pkgAppsList = pm.getInstalledPackages(0);
		} catch (RuntimeException e) {
			pm = getPackageManager();
			appsList = pm.getInstalledApplications(0);
		}

		if (pkgAppsList != null || appsList != null) {
			if (appsList == null) {
				appsList = new ArrayList<ApplicationInfo>();
				for (PackageInfo pkg : pkgAppsList) {
					// Don't include system packages except a few popular
					// messengers
					if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						Log.i( "cn.yf.tecw501", "Package is system: " + pkg.applicationInfo.packageName);

						// Matching uses contains, so any system package whose name merely includes
						// one of these substrings, such as "email", is kept.
						if (pkg.packageName.contains("com.android.mms") || // SMS
						    pkg.packageName.contains("com.tencent.mm") || //WeChat
						    pkg.packageName.contains("email") || // eMail
						    pkg.packageName.contains("com.google.android.gm") || // Gmail
						    pkg.packageName.contains("com.tencent.mobileqq")) //QQ
							appsList.add(pkg.applicationInfo);
					} else
						appsList.add(pkg.applicationInfo);
				}
			}

			AppComparator comparer = new AppComparator(this);
			Collections.sort(appsList, comparer);

			ArrayList<String> selected = new ArrayList<String>();
			String packageList;

			if (mode == Mode.LOCALE) {
				if (localeBundle != null) {
					packageList = localeBundle.getString("cn.yf.tecw501.STRING_PACKAGE_LIST");

					if (packageList == null)
						packageList = "";
				} else
					packageList = "";
			} else {
				// STANDARD mode relies on sharedPreferences having been assigned in onResume
				// before this thread started.
				packageList = sharedPreferences.getString("pref_package_list", "");
			}

			// Keeps only saved names that match an installed entry case-insensitively, storing the
			// saved spelling. Uninstalled names drop out and are gone after the next save.
			for (String strPackage : packageList.split(","))
				for (ApplicationInfo info : appsList)
					if (info.packageName.equalsIgnoreCase(strPackage))
						selected.add(strPackage);

			ApplicationAdapter mApplicationAdapter = new ApplicationAdapter(NotificationActivity.this,
					appsList.toArray(new ApplicationInfo[appsList.size()]), selected);

			// Sends what = 0 so the adapter is attached on the UI thread.
			mHandler.obtainMessage(0, mApplicationAdapter).sendToTarget();
		}
	}
}
