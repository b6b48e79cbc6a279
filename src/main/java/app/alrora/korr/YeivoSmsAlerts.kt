/*
 * Posts one high-importance tray alert per sender address, creating the notification channel first
 * on Android O and later. show derives a non-negative id from the trimmed address and uses it both
 * as the notification id and as the PendingIntent request code, so each address keeps a single
 * alert and its own tap intent.
 */
package app.alrora.korr

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Tray alerts for incoming messages. Tapping one opens MainActivity's messages route for the
 * sender's address.
 */
object YeivoSmsAlerts {
    private const val TAG = "YeivoSmsAlerts"
    private const val CHANNEL_ID = "yeivo_messages"

    /**
     * The channel is created only when missing, so changing its name or importance here leaves
     * existing installs unchanged.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun show(context: Context, address: String, snippet: String) {
        val ctx = context.applicationContext
        ensureChannel(ctx)
        val from = address.trim()
        // One alert per address: the id comes from the address, so a new message from the same
        // address replaces its earlier alert. Masking clears the sign bit.
        val id = "sms:$from".hashCode() and 0x7FFFFFFF
        // CLEAR_TOP with SINGLE_TOP hands the tap to a running MainActivity as a new intent
        // instead of stacking a second copy.
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(YeivoComposeSmsActivity.EXTRA_OPEN_MESSAGES, true)
            putExtra(YeivoComposeSmsActivity.EXTRA_SMS_ADDRESS, from)
        }
        // The request code keeps one PendingIntent per address, and FLAG_UPDATE_CURRENT refreshes
        // its extras on each new message.
        val openPi = PendingIntent.getActivity(
            ctx,
            id,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(from)
            .setContentText(snippet)
            .setStyle(NotificationCompat.BigTextStyle().bigText(snippet))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPi)
        // A failed notify is only logged, so YeivoSmsDeliverReceiver still goes on to signal the
        // inbox change.
        try {
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "sms alert failed", e)
        }
    }
}
