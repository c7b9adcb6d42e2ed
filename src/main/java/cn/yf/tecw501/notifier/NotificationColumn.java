/*
 * Defines the fields of a notification record together with their value types: time is a Long and
 * the rest are Strings. key returns the constant's name, so renaming a constant changes its key.
 */
package cn.yf.tecw501.notifier;

import cn.yf.tecw501.Column;

public enum NotificationColumn implements Column {
    tag(String.class),
    message_type(String.class),
    sender(String.class),
    notification_data(String.class),
    time(Long.class),
    package_name(String.class),
    ;

    private final Class<?> mClass;

    private NotificationColumn(Class<?> c) {
        mClass = c;
    }

    @Override
    public Class type() {
        return mClass;
    }

    @Override
    public String key() {
        // We could override this method by providing an explicit string
        return name();
    }
}
