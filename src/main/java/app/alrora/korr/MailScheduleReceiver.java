/*
 * Handles a scheduled-mail broadcast. It flags ActivityHolder so the app opens mail and flushes
 * scheduled messages, then posts an auto-cancelling notification that opens MainActivity with the
 * same requests as extras. Finally it starts the call listener from the saved settings.
 */
package app.alrora.korr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import unnamed.ActivityHolder;
import unnamed.CallListenerStarter;
import unnamed.ChannelSetup;
import unnamed.MailChannelFactory;
import unnamed.NotificationBuilder;
import unnamed.StringUtils;

public final class MailScheduleReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();

        // Both flags are set first, so they are in place even if posting the notification or
        // starting the listener below throws.
        ActivityHolder.pendingMailOpen = true;
        ActivityHolder.pendingFlushMail = true;

        NotificationManager manager = appContext.getSystemService(NotificationManager.class);

        if (Build.VERSION.SDK_INT >= 26) {
            ChannelSetup.prepareChannels();
            NotificationChannel channel = MailChannelFactory.createScheduleChannel();
            manager.createNotificationChannel(channel);
        }

        Intent open = new Intent(appContext, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers these extras to
        // it instead of creating another instance.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("yeivo_open_mail", true);
        open.putExtra("yeivo_flush_scheduled_mail", true);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 78. FLAG_IMMUTABLE keeps the system from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext,
                78,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationBuilder builder = new NotificationBuilder(appContext, "yeivo_mail_schedule");
        Notification notification = builder.notification;
        notification.icon = R.drawable.ic_stat_call;

        builder.contentTitle = NotificationBuilder.limitLength("KUKU Mail");
        builder.contentText = NotificationBuilder.limitLength("A scheduled email is ready to send");

        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = pendingIntent;

        Notification built = builder.build();
        // Posted under id 1006, so a later schedule replaces the earlier notification rather than
        // adding a second one.
        manager.notify(1006, built);

        SharedPreferences prefs = appContext.getSharedPreferences("korr_listener", Context.MODE_PRIVATE);
        String user = prefs.getString("username", null);
        String relay = prefs.getString("relay", null);

        // Unlike BootReceiver, this also rejects a blank username or relay. Token and pin default
        // to empty strings.
        if (user != null && !StringUtils.isBlank(user) && relay != null && !StringUtils.isBlank(relay)) {
            String token = prefs.getString("token", "");
            String pin = prefs.getString("pin", "");
            CallListenerStarter.start(
                    appContext,
                    user,
                    relay,
                    token == null ? "" : token,
                    pin == null ? "" : pin
            );
        }
    }
}
