package app.core.util;

import android.util.Log;

public final class Logger {
    public static final String TAG = "NewsApp";

    public static void logError(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
