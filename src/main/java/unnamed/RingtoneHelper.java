package unnamed;

import android.media.Ringtone;

/**
 * Ringtone settings from API 28.
 */
public final class RingtoneHelper {
    // The ringtone loops by itself until stopped.
    public static void enableLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
