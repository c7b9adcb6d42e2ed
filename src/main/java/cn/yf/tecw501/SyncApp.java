/*
 * Application entry point that prepares the sync environment and the sync manager, then registers
 * the feature modules with DefaultSyncManager. Enviroment.init receives this object as its
 * callback, and createEnviroment supplies a PhoneEnviroment. DefaultSyncManager.init then creates
 * the manager that the modules register on. Each registModule result is only logged, so a failed
 * registration does not stop the rest. The contacts and SMS modules are obtained as singletons and
 * start observing their tables instead of being registered here, and the calendar module is
 * registered only on newer API levels.
 */
package cn.yf.tecw501;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import cn.yf.tecw501.calendar.CalendarModule;
import cn.yf.tecw501.camera.CameraModule;
import cn.yf.tecw501.contactslite.ContactsLiteModule;
import cn.yf.tecw501.devicemanager.DeviceModule;
import cn.yf.tecw501.generalsettings.GeneralsettingsModule;
import cn.yf.tecw501.ime.ImeSyncModule;
import cn.yf.tecw501.languagesync.LanguageModule;
import cn.yf.tecw501.musicsync.MusicModule;
import cn.yf.tecw501.notifier.NotificationModule;
import cn.yf.tecw501.phone.PhoneModule;
import cn.yf.tecw501.services.SyncModule;
import cn.yf.tecw501.sms.SmsModule;
import cn.yf.tecw501.updater.UpdaterModule;
import cn.yf.tecw501.weather.WInfoModule;

public class SyncApp extends Application implements Enviroment.EnviromentCallback {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Sync","Sync App created.");
        // This runs before the manager is created, so the environment is in place when
        // DefaultSyncManager.init runs and the modules start.
        Enviroment.init(this);
        
        DefaultSyncManager syncManager = DefaultSyncManager.init(this);
        // SystemModule registers first. It owns the "SYSTEM" config that Settings sends mode
        // commands through.
        SystemModule systemModule = new SystemModule();
        boolean isSucRegisted;
        isSucRegisted = syncManager.registModule(systemModule);
        if (isSucRegisted) {
            Log.i("Sync", "SystemModule is registed.");
        }
        
        UpdaterModule um = new UpdaterModule();
        isSucRegisted = syncManager.registModule(um);
        if (isSucRegisted) {
        	Log.i("Sync", "UpdaterModule is registed.");
        }
        
        PhoneModule pm = new PhoneModule();
        isSucRegisted = syncManager.registModule(pm);
        if (isSucRegisted) {
        	Log.i("Sync", "PhoneModule  registed");
        }
        
        MusicModule mMusicModule = new MusicModule();
        isSucRegisted = syncManager.registModule(mMusicModule);
        if(isSucRegisted) {
        	Log.i("Sync","MusicModule registed");
        }
        
        CameraModule cm = new CameraModule();
        isSucRegisted = syncManager.registModule(cm);
        if (isSucRegisted) {
            Log.i("Sync", "CameraModule  registed");
        }
        
        // DeviceModule comes from a shared instance, while the other registered modules are newly
        // built.
        DeviceModule dm = DeviceModule.getInstance();
        isSucRegisted = syncManager.registModule(dm);
        if (isSucRegisted) {
            Log.i("Sync", "DeviceModule  registed");
        }
        
       
        LanguageModule mLanguageModule = new LanguageModule();
        isSucRegisted = syncManager.registModule(mLanguageModule);
        if(isSucRegisted) {
        	Log.i("Sync","LanguageModule registed");
        }

        NotificationModule mNotificationModule = new NotificationModule();
        isSucRegisted = syncManager.registModule(mNotificationModule);
        if(isSucRegisted) {
        	Log.i("Sync","NotificationModule  registed");
        }
        
        GeneralsettingsModule Generalm = new GeneralsettingsModule();
        isSucRegisted = syncManager.registModule(Generalm);
        if(isSucRegisted){
        	Log.i("Sync", "GeneralsettingsModule is registed.");
        }
        
        SyncModule contactsLiteModule = ContactsLiteModule.getInstance(this);
        // The module starts watching for data changes as soon as the app starts, without going
        // through registModule.
        contactsLiteModule.getMidTableManager().startObserve();
        
        SyncModule smsModule = SmsModule.getInstance(this);
        smsModule.getMidTableManager().startObserve();
        
        // Called only for the instance it creates; the return value is not kept.
        ImeSyncModule.getInstance(this);
        
        // The calendar module is skipped below Ice Cream Sandwich (API 14).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	CalendarModule calm = new CalendarModule();
            isSucRegisted = syncManager.registModule(calm);
            if (isSucRegisted) {
            	Log.i("Sync", "CalendarModule registed");
            }
        }
        
        WInfoModule wmd = new WInfoModule();
        isSucRegisted = syncManager.registModule(wmd);
        if (isSucRegisted) {
        	Log.i("Sync", "Weather Info Module registed");
        }
        
    }

	/**
	 * Called back through Enviroment to supply the phone-side environment for this app.
	 */
	@Override
	public Enviroment createEnviroment() {
		return new PhoneEnviroment(this);
	}
}
