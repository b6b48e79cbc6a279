package unnamed;

import android.util.Log;

/**
 * Failures that are reported to the log and not thrown on.
 */
public final class CoroutineErrors {
    private static final String TAG = "Korr";

    public static void report(String message) {
        Log.e(TAG, message);
    }

    public static void report(Exception error) {
        Log.e(TAG, "failed", error);
    }
}
