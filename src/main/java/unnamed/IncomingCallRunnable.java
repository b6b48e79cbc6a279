/*
 * Starts the VoIP ring, marks the call as ringing, makes sure the silent incoming-call channel
 * exists, and then posts one ongoing notification. Its tap and its full-screen intent both open
 * MainActivity with the korr_incoming extra, and its Decline button sends the decline action to
 * CallActionReceiver.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.alrora.korr.CallActionReceiver;
import app.alrora.korr.CallSound;
import app.alrora.korr.MainActivity;
import app.alrora.korr.R;

/**
 * An incoming VoIP call while no activity shows it: rings for VOIP and posts the full-screen call
 * notification 1001, which opens MainActivity for the call and offers Decline. Runs on the main
 * thread.
 */
public final class IncomingCallRunnable implements Runnable {
   private static final String CHANNEL_ID = "korr_incoming_call";

   public final Context context;
   public final String peer;
   public final boolean video;

   public IncomingCallRunnable(Context context, String peer, boolean video) {
      this.context = context;
      this.peer = peer;
      this.video = video;
   }

   @Override
   public void run() {
      // The sound and the notification use the application context, not the one passed in.
      Context ctx = this.context.getApplicationContext();
      CallSound.INSTANCE.start(ctx, CallMode.VOIP);
      // This is set before the notification is posted, so the launch from it finds the call still
      // ringing; CallScreen.showIncomingCall returns early while this flag is false.
      CallScreen.incomingRinging = true;

      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // The channel is silent: the ring comes from CallSound.
      if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
         // The channel is created only when missing, since the app cannot change a channel's sound
         // or vibration once it exists.
         channel.setSound(null, null);
         channel.enableVibration(false);
         nm.createNotificationChannel(channel);
      }

      Intent open = new Intent(ctx, MainActivity.class);
      // NEW_TASK is needed to start an activity from a non-activity context; REORDER_TO_FRONT
      // brings an existing MainActivity forward instead of stacking a second one.
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      open.putExtra("korr_incoming", true);
      // Request codes 31 and 32 keep these two pending intents apart from the app's other ones,
      // such as the chat codes 500 to 755.
      PendingIntent openPi = PendingIntent.getActivity(ctx, 31, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Intent decline = new Intent(ctx, CallActionReceiver.class).setAction("app.alrora.korr.DECLINE_CALL");
      PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 32, decline, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
         .setSmallIcon(R.drawable.ic_stat_call)
         .setContentTitle(this.video ? "Incoming video call" : "Incoming call")
         .setContentText(this.peer)
         .setCategory(NotificationCompat.CATEGORY_CALL)
         .setPriority(NotificationCompat.PRIORITY_MAX)
         .setOngoing(true)
         .setContentIntent(openPi)
         .setFullScreenIntent(openPi, true)
         .addAction(R.drawable.ic_stat_call, "Decline", declinePi);
      // Because the id is fixed, a second incoming call replaces this notification rather than
      // adding another.
      nm.notify(1001, b.build());
   }
}
