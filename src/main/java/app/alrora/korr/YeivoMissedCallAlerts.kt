/*
 * Posts one tray alert per missed caller and cancels them all on demand. show first calls
 * ensureChannel. It then builds an alert with an open action, plus call-back and message actions
 * for known numbers. It posts the alert under a tag derived from the number and the shared id
 * BASE_ID, and records the tag-id pair through remember. clearAll cancels alerts that are active
 * on CHANNEL_ID or with BASE_ID, then every pair that remembered reads back, and then wipes the
 * record.
 */
package app.alrora.korr

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import unnamed.ChannelExtras
import unnamed.ChannelSetup
import unnamed.NotificationChannels

/**
 * Tray alerts for missed calls.
 */
object YeivoMissedCallAlerts {
  /**
   * clearAll matches active notifications against this channel id.
   */
  private const val CHANNEL_ID = "yeivo_missed_calls"

  /**
   * Every alert uses this id, so only the tag tells callers apart. Posting again with the same tag
   * replaces the earlier alert.
   */
  private const val BASE_ID = 5200
  private const val PREFS = "yeivo_missed_alerts"
  private const val K_ACTIVE = "active_tag_ids"

  const val EXTRA_MISSED_NUMBER = "yeivo_missed_number"
  const val EXTRA_OPEN_RECENTS = "yeivo_open_recents"

  /**
   * Channels exist only from Android O. When existingChannel returns a channel, the rest is
   * skipped, so creation and configuration run only while it returns null.
   */
  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java)
    if (NotificationChannels.existingChannel(nm) != null) return
    ChannelSetup.prepareChannels()
    val channel = NotificationChannels.newMissedCallChannel()
    NotificationChannels.setChannelBadge(channel)
    ChannelExtras.setChannelSound(channel)
    NotificationChannels.setChannelVibration(channel)
    nm?.createNotificationChannel(channel)
  }

  /**
   * Replaces any earlier pair with the same tag, so the set holds one id per tag. Each pair is
   * stored as the tag and the id joined by a NUL character.
   */
  private fun remember(context: Context, tag: String, id: Int) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val list = remembered(context).toMutableList()
    list.removeAll { it.first == tag }
    list.add(tag to id)
    prefs.edit().putStringSet(K_ACTIVE, list.map { "${it.first}\u0000${it.second}" }.toSet()).apply()
  }

  private fun remembered(context: Context): List<Pair<String, Int>> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getStringSet(K_ACTIVE, emptySet()) ?: emptySet()
    return raw.mapNotNull { entry ->
      val parts = entry.split('\u0000', limit = 2)
      if (parts.size != 2) return@mapNotNull null
      Pair(parts[0], parts[1].toIntOrNull() ?: return@mapNotNull null)
    }
  }

  /** Cancel every missed call alert (channel or base id, plus our remembered tags). */
  fun clearAll(context: Context) {
    val app = context.applicationContext
    val nm = app.getSystemService(NotificationManager::class.java) ?: return
    try {
      // activeNotifications lists this app's posted alerts. This pass catches alerts that were
      // never remembered, and the next loop catches remembered ones that may not match here.
      for (sbn in nm.activeNotifications) {
        val onChannel =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            sbn.notification.channelId == CHANNEL_ID
        // Below Android O only this id check applies.
        val ourId = sbn.id == BASE_ID
        if (onChannel || ourId) {
          nm.cancel(sbn.tag, sbn.id)
        }
      }
      for ((tag, id) in remembered(app)) {
        nm.cancel(tag, id)
      }
      // Removes both keys, so the remembered list starts empty for the next show.
      app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_ACTIVE).remove("active_ids").apply()
    } catch (e: Exception) {}
  }

  fun show(context: Context, number: String, name: String = "") {
    val n = number.trim()
    val isPrivate = n.isEmpty()
    val ctx = context.applicationContext
    ensureChannel(ctx)
    // A supplied name wins. Otherwise a blank number shows "Private number" and any other number
    // shows itself.
    val title = name.trim().ifEmpty { if (isPrivate) "Private number" else n }

    // A known number gives "n" plus its digits and plus signs, so "+1 (555) 010-9999" becomes
    // n+15550109999 and repeat misses replace one alert. A blank number gets a time-based tag, so
    // each private call adds its own alert.
    val stableTag = if (isPrivate) "p${System.currentTimeMillis()}" else "n${n.filter { it.isDigit() || it == '+' }}"

    val tag = stableTag
    val id = BASE_ID
    // Masking the sign bit keeps the code non-negative. The call and message intents use +1 and
    // +2, so the three PendingIntents for one tag stay distinct, and a repeat for the same tag
    // updates them through FLAG_UPDATE_CURRENT.
    val requestCode = tag.hashCode() and 0x7FFFFFFF

    val openIntent =
      Intent(ctx, MainActivity::class.java).apply {
        flags =
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        putExtra(EXTRA_OPEN_RECENTS, true)
        // Private calls carry no number, so the app opens on recents only.
        if (!isPrivate) putExtra(EXTRA_MISSED_NUMBER, n)
      }
    val openPi =
      PendingIntent.getActivity(
        ctx,
        requestCode,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val caller = Person.Builder().setName(title).setImportant(true).build()

    val builder =
      NotificationCompat.Builder(ctx, CHANNEL_ID).apply {
        setSmallIcon(R.drawable.ic_stat_call)
        setContentTitle("Missed call")
        setContentText(title)
        setSubText("NIMBO CALLS")
        val bigText = NotificationCompat.BigTextStyle()
        bigText.bigText("$title\nCellular · NIMBO")
        bigText.setBigContentTitle("Missed call")
        setStyle(bigText)
        setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
        setPriority(NotificationCompat.PRIORITY_HIGH)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setAutoCancel(true)
        // When an alert with this tag and id is already showing, the update does not sound again.
        setOnlyAlertOnce(true)
        setColor(0xFF0071E3.toInt())
        setContentIntent(openPi)
        addPerson(caller)
        if (!isPrivate) {
          val callIntent =
            Intent(ctx, MainActivity::class.java).apply {
              flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
              putExtra(EXTRA_OPEN_RECENTS, true)
              putExtra(EXTRA_MISSED_NUMBER, n)
              // Uses the dial action with a tel: URI but still targets MainActivity, so the app
              // itself handles the call-back.
              action = Intent.ACTION_DIAL
              data = Uri.fromParts("tel", n, null)
            }
          val callPi =
            PendingIntent.getActivity(
              ctx,
              requestCode + 1,
              callIntent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
          addAction(R.drawable.ic_stat_call, "Call back", callPi)
          val smsIntent =
            Intent(Intent.ACTION_SENDTO).apply {
              // The message action goes to whichever app handles smsto:, not to MainActivity.
              data = Uri.parse("smsto:$n")
              flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
          val smsPi =
            PendingIntent.getActivity(
              ctx,
              requestCode + 2,
              smsIntent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
          addAction(R.drawable.ic_stat_call, "Message", smsPi)
        }
      }

    try {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      // Errors here are swallowed. remember runs only after notify returns, so a post that throws
      // is not recorded.
      nm?.notify(tag, id, builder.build())
      remember(ctx, tag, id)
    } catch (e: Exception) {}
  }
}
