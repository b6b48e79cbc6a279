package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A NotificationCompat.Builder filled through public fields. The caller sets the small icon on
 * notification.icon and the flags with setFlag; build hands everything to the compat builder.
 */
public final class NotificationBuilder extends NotificationCompat.Builder {
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public boolean silent;
    public PendingIntent contentIntent;
    // Notification.VISIBILITY_*; 0 is private.
    public int visibility;
    // NotificationCompat.PRIORITY_*; 0 is default.
    public int priority;

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    // Text cut to NotificationCompat's limit of 5120 characters.
    public static CharSequence limitLength(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    // Sets or clears a Notification.FLAG_* bit, e.g. 2 ongoing or 16 auto-cancel.
    public void setFlag(int flag, boolean on) {
        if (on) {
            this.notification.flags |= flag;
        } else {
            this.notification.flags &= ~flag;
        }
    }

    @Override
    public Notification build() {
        setSmallIcon(this.notification.icon);
        setContentTitle(this.contentTitle);
        setContentText(this.contentText);
        setContentIntent(this.contentIntent);
        setSilent(this.silent);
        setVisibility(this.visibility);
        setPriority(this.priority);
        setOngoing((this.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        setAutoCancel((this.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        return super.build();
    }
}
