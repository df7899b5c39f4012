// The maker's library (written for this app): string values in SharedPreferences.
package com.valtavel.hextools.Storage;

import android.content.Context;

public class HexSharedPreferences {
    public static void saveString(Context context, String key, String value, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
