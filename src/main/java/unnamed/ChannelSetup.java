package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

/**
 * Notification channel pieces, from API 26.
 */
public final class ChannelSetup {
    // Called right before a channel is created. Channels need nothing set up beforehand: the
    // caller's API 26 check is all, so this does nothing.
    public static void prepareChannels() {
    }

    // The channel of the relay listener's ongoing notification. Low importance: no sound, no
    // heads-up.
    public static NotificationChannel createListenerChannel() {
        return new NotificationChannel("korr_on_for_calls", "Call listener", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyChannelDefaults(NotificationChannel channel) {
        channel.setDescription("Keeps incoming calls and messages arriving");
    }

    // The ongoing notification puts no badge on the launcher icon.
    public static void applyChannelOptions(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    // Repeat index 0 plays the pattern again from the start until cancelled.
    public static VibrationEffect createWaveform(long[] timings) {
        return VibrationEffect.createWaveform(timings, 0);
    }
}
