/*
 * Builds the pulse alert channel without registering it; the caller passes it to
 * createNotificationChannel.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of pulse alerts, from API 26.
 */
public final class ChannelFactory {
    public static NotificationChannel create() {
        // Default importance plays a sound but shows no heads-up.
        NotificationChannel channel = new NotificationChannel("yeivo_pulse", "Pulse", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Activity on your posts");
        return channel;
    }
}
