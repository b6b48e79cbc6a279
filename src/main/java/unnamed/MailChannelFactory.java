/*
 * Builds the scheduled-mail notification channel without registering it; the caller hands it to
 * NotificationManager.createNotificationChannel, which exists from API 26.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of scheduled-mail alerts, from API 26.
 */
public final class MailChannelFactory {
    public static NotificationChannel createScheduleChannel() {
        // Default importance, so this channel sounds but does not pop up like the high-importance
        // ones.
        NotificationChannel channel = new NotificationChannel("yeivo_mail_schedule", "Scheduled mail", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Scheduled emails ready to send");
        return channel;
    }
}
