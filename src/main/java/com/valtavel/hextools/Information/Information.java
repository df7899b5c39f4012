// The maker's library (written for this app): the device's and server's settings.
package com.valtavel.hextools.Information;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valtavel.hextools.Storage.HexSharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Information {
    private static final String FILE = "HexInformation";
    private static final AtomicInteger uniqueID = new AtomicInteger(100);

    public static int getUniqueID() {
        return uniqueID.incrementAndGet();
    }

    public static String getApiPath(Context context) {
        return HexSharedPreferences.getString(context, "ApiPath", "-1", FILE);
    }

    public static void setApiPath(Context context, String apiPath) {
        HexSharedPreferences.saveString(context, "ApiPath", apiPath, FILE);
    }

    public static String getDB(Context context) {
        return HexSharedPreferences.getString(context, "DB", "-1", FILE);
    }

    public static void setDB(Context context, String db) {
        HexSharedPreferences.saveString(context, "DB", db, FILE);
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null)
            return id;
        id = HexSharedPreferences.getString(context, "DeviceID", null, FILE);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            HexSharedPreferences.saveString(context, "DeviceID", id, FILE);
        }
        return id;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
