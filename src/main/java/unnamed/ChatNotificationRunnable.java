/*
 * Runs once per message the listener reports. It makes sure the chat channel exists, builds a tap
 * intent that carries the chat, and posts a high-priority notification that cancels on tap. Both
 * the pending intent's request code and the notification id come from the chat's hash, so messages
 * from one chat reuse one slot, and two chats whose hashes share the low 8 bits share it too.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.alrora.korr.CallListenerService;
import app.alrora.korr.MainActivity;
import app.alrora.korr.R;

/**
 * Posts the notification of a chat message the relay listener saw. Its tap opens that chat.
 */
public final class ChatNotificationRunnable implements Runnable {
    public final CallListenerService service;
    public final String chat;
    public final String displayName;

    public ChatNotificationRunnable(CallListenerService service, String chat, String displayName) {
        this.service = service;
        this.chat = chat;
        this.displayName = displayName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NotificationManager manager = this.service.getSystemService(NotificationManager.class);
        // Registering an id that already exists keeps the user's settings for it, so running this
        // for every message does not reset them.
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelSetup.prepareChannels();
            NotificationChannel channel = new NotificationChannel("korr_chat", "Chat messages", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Messages from your chats");
            manager.createNotificationChannel(channel);
        }

        // One notification per chat: a newer message replaces the older one of the same chat.
        // The request code stays within 500..755, clear of the other alerts' codes.
        int slot = this.chat.hashCode() & 255;
        Intent intent = new Intent(this.service, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity gets the intent through
        // onNewIntent, and any activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("yeivo_open_chat", this.chat);
        // The slot is always 0 to 255, even for a negative hash: a hash of 1000 gives 1000 & 255 =
        // 232, request code 732 and id 1332. UPDATE_CURRENT puts the new extras into a pending
        // intent that already exists for this code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.service, slot + 500, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(this.service, "korr_chat");
        builder.notification.icon = R.drawable.ic_stat_call;
        builder.contentTitle = NotificationBuilder.limitLength(this.displayName);
        builder.contentText = NotificationBuilder.limitLength("New message");
        // The notification is removed once the user taps it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = pendingIntent;
        builder.priority = NotificationCompat.PRIORITY_HIGH;
        Notification built = builder.build();
        // Ids 1100..1355.
        manager.notify(slot + 1100, built);
    }
}
