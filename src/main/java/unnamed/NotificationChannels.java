package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The missed-call channel, from API 26.
 */
public final class NotificationChannels {
    private static final String MISSED_CALLS = "yeivo_missed_calls";

    // Null until the channel has been created.
    public static NotificationChannel existingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(MISSED_CALLS);
    }

    // High importance, so a missed call makes a sound and pops up.
    public static NotificationChannel newMissedCallChannel() {
        NotificationChannel channel = new NotificationChannel(MISSED_CALLS, "Missed calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Calls you missed");
        return channel;
    }

    public static void setChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
