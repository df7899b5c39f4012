// The maker's library (written for this app): logging.
package com.valtavel.hextools.Helper;

import android.util.Log;

public class HexLog {
    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
