// Stands in for superutil's SPUtils: static access to the app's default SharedPreferences.
package com.github.carecluse.superutil;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SPUtils {

    private SPUtils() {
    }

    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(SuperUtils.getApp());
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sp().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return sp().getInt(key, defaultValue);
    }

    public static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
