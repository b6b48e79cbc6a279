package unnamed;

import android.util.Log;

/**
 * Error lines for the log.
 */
public final class Logger {
    private static final String TAG = "Korr";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
