/*
 * Gives a notification channel the device's default notification sound, tagged as a notification
 * sonification so the system plays it as an alert.
 */
package unnamed;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/**
 * Channel sound, from API 26.
 */
public final class ChannelExtras {
    // The default notification sound, played as a notification.
    public static void setChannelSound(NotificationChannel channel) {
        // This only takes effect before the channel is created, as the app cannot change a
        // channel's sound afterwards.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
    }
}
