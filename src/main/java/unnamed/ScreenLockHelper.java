package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;

/**
 * Showing an activity over the lock screen, from API 27.
 */
public final class ScreenLockHelper {
    // The activity shows over the lock screen and turns the screen on.
    public static void showOverLock(Activity activity) {
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
    }

    // Asks the system to dismiss the keyguard; a secure one asks the user to unlock.
    public static void dismissKeyguard(Activity activity) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        keyguard.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() { });
    }
}
