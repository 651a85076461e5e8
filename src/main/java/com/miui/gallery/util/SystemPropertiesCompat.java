/*
 * Looks up a system property by calling SystemProperties.get(key, def) through reflection, so no
 * compile-time link to that hidden class is needed.
 */
package com.miui.gallery.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through the framework's hidden android.os.SystemProperties.
 */
public class SystemPropertiesCompat {

    private SystemPropertiesCompat() {
    }

    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            // Any reflective failure gives def.
            return def;
        }
    }
}
