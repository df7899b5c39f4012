// Small logcat wrapper taking String.format patterns.
package detection.env;

import android.util.Log;

public final class Logger {
    /**
     * Logger instances hold no state, and every one of them logs under this same tag.
     */
    private static final String TAG = "detection";

    private static String message(String format, Object... args) {
        // With no arguments the pattern is logged as is, so a message containing a percent sign
        // never reaches String.format.
        return args.length > 0 ? String.format(format, args) : format;
    }

    public void i(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public void e(Throwable t, String format, Object... args) {
        Log.e(TAG, message(format, args), t);
    }
}
