package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Window;

import androidx.core.app.NotificationCompat;
import androidx.core.view.WindowCompat;

import app.alrora.korr.MainActivity;
import app.alrora.korr.R;

/** New-mail alerts, and the decor-fitting switch of a window. */
public final class MailNotifier {
   private static final String CHANNEL_ID = "yeivo_mail";
   // One mail alert at a time: a newer one replaces it, and its tap opens the newer thread.
   private static final int NOTIFICATION_ID = 1005;

   private MailNotifier() {
   }

   public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
      WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
   }

   // Posts a new-mail alert whose tap opens MainActivity on the mail, in the thread when one is given.
   public static void show(Context context, String from, String subject, String threadId) {
      Context ctx = context.getApplicationContext();
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
         nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Mail", NotificationManager.IMPORTANCE_HIGH));
      }

      Intent open = new Intent(ctx, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtra("yeivo_open_mail", true);
      open.putExtra("yeivo_open_mail_thread", threadId);
      PendingIntent content = PendingIntent.getActivity(ctx, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
         .setSmallIcon(R.drawable.ic_stat_call)
         .setContentTitle(StringUtils.isBlank(from) ? "KUKU Mail" : from)
         .setContentText(StringUtils.isBlank(subject) ? "New mail" : subject)
         .setAutoCancel(true)
         .setContentIntent(content);
      nm.notify(NOTIFICATION_ID, b.build());
   }
}
