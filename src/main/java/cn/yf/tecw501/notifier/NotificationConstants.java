/*
 * Holds the notifier's shared constants and a lookup of this app's version code. The filter modes
 * and bundle types below are stored by ordinal in preferences and plugin bundles.
 */
package cn.yf.tecw501.notifier;

import android.content.Context;

/**
 * Single point of contact for static constants. Non-instantiable utility class.
 */
public class NotificationConstants {
    private NotificationConstants() {
        throw new UnsupportedOperationException("This class is non-instantiable, so stop trying!");
    }

    /** Package filter modes **/
    public enum Mode {
        /**
         * Ordinals are persisted and double as spinner positions, so reordering these breaks saved
         * settings.
         */
        OFF, EXCLUDE, INCLUDE
    }
    
    /**
     * Reads this app's own versionCode, which save puts in the plugin bundle. It returns 1 only
     * when UnsupportedOperationException is thrown.
     */
    static public int getVersionCode(Context context) {
        // Other exceptions are rethrown as a RuntimeException
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (UnsupportedOperationException e) {
            // This is okay; use the default value
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return versionCode;
    }
    
    public enum Type {
        /**
         * SETTINGS tags a filter configuration bundle; NOTIFICATION is the other kind.
         */
        NOTIFICATION, SETTINGS
    }

    public static String INTENT_SEND_PACKAGELIST =
            "cn.ingenic.watch.notfier.SEND_PACKAGELIST";
    public static String TAG_NOTIFICATION_SEND =
            "tag_notification_message_send";
    public static String TAG_NOTIFICATION_TEST =
            "tag_notification_message_test";
    public static String TAG_NOTIFICATION_APPLICATION_CHANGED =
            "tag_notification_application_changed";
}
