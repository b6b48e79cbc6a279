package app.alrora.korr

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.VideoProfile
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import unnamed.CallCallback
import unnamed.CallMode
import unnamed.CallTrack
import java.util.Collections
import java.util.IdentityHashMap

/**
 * In-call service: tracks every live Call, drives the ringer and the call
 * notifications, emits call events to the app and writes call-log entries.
 */
class YeivoInCallService : InCallService() {

    companion object {
        private const val CHANNEL_RINGING = "yeivo_cellular_ringing"
        private const val CHANNEL_ONGOING = "yeivo_incall"
        private const val NOTIF_ID = 4401
        private const val TAG = "YeivoInCall"
        const val ACTION_CELLULAR_ANSWER = "app.alrora.korr.CELLULAR_ANSWER"
        const val ACTION_CELLULAR_DECLINE = "app.alrora.korr.CELLULAR_DECLINE"

        /**
         * Set on every call add and cleared once the last call is removed.
         */
        @JvmField @Volatile var active: YeivoInCallService? = null
        @JvmField @Volatile var currentCall: Call? = null

        /** Answers the ringing incoming call, if there is one. */
        @JvmStatic fun answerCall() {
            findRingingCall()?.answer(VideoProfile.STATE_AUDIO_ONLY)
        }

        /** Rejects the ringing incoming call, otherwise hangs up the call in focus. */
        @JvmStatic fun endCall() {
            val svc = active ?: return
            val ringing = findRingingCall()
            if (ringing != null) svc.rejectRinging(ringing) else svc.pickFocus()?.disconnect()
        }

        /** The tracked active call, otherwise a held one. */
        fun findActiveCall(): Call? {
            val calls = active?.tracks?.keys ?: return null
            return calls.firstOrNull { it.state == Call.STATE_ACTIVE }
                ?: calls.firstOrNull { it.state == Call.STATE_HOLDING }
        }

        /** The first tracked incoming call that is still ringing. */
        fun findRingingCall(): Call? = active?.ringingIncomingCalls()?.firstOrNull()
    }

    // Per-call tracking, keyed by the exact `android.telecom.Call` identity.
    // Populated in onCallAdded, removed in onCallRemoved.
    val tracks = IdentityHashMap<Call, CallTrack>()

    // Incoming calls the ringer was silenced for. They stay in the ringing
    // state but no longer drive the ringer.
    val silencedRinging: MutableSet<Call> =
        Collections.newSetFromMap(IdentityHashMap())

    /**
     * These flags track whether a tone is playing and which kind, so startRinging can skip
     * restarting the same tone.
     */
    private var isRingingTone = false
    private var ringingAsWaiting = false

    /**
     * One shared callback, registered on each call in onCallAdded and unregistered in
     * onCallRemoved.
     */
    private val callback = CallCallback(this)

    /**
     * Posts a call event carrying the call's state plus the device's audio
     * and lock indicators.
     */
    fun emit(event: String, state: Int, number: String, outgoing: Boolean, connectedAt: Long = 0L) {
        val audio = getCallAudioState()
        val spk = audio != null && (audio.route and CallAudioState.ROUTE_SPEAKER) != 0
        // True when this call is the one on hold (STATE_HOLDING).
        val onHold = (state == Call.STATE_HOLDING)
        mapOf(
            "event" to event,
            "state" to state,
            "number" to number,
            "outgoing" to outgoing,
            "callCount" to tracks.size,
            "muted" to (audio?.isMuted ?: false),
            "speaker" to spk,
            "route" to (audio?.route ?: 0),
            "supportedRoutes" to (audio?.supportedRouteMask ?: 0),
            "bluetooth" to ((audio?.supportedRouteMask ?: 0) and CallAudioState.ROUTE_BLUETOOTH != 0),
            "onHold" to onHold,
            // Wall-clock time the call connected; 0 until it connects.
            "activeAtMs" to connectedAt,
            "locked" to deviceLocked(),
        ).also { s ->
            Handler(Looper.getMainLooper()).post { InCallPlugin.emitEvent(s) }
        }
    }

    /** True when the keyguard is showing. */
    private fun deviceLocked(): Boolean = try {
        val km = getSystemService(KeyguardManager::class.java)
        km != null && km.isKeyguardLocked
    } catch (_: Exception) { false }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        active = this
        call.registerCallback(callback)
        val details = call.details
        val number = details?.handle?.schemeSpecificPart ?: ""
        val outgoing = isOutgoing(call)
        val startedAt = System.currentTimeMillis()
        // A call that is already active or held when added counts as connected from now, so its
        // duration is measured from startedAt.
        val connected = call.state == Call.STATE_ACTIVE || call.state == Call.STATE_HOLDING
        tracks[call] = CallTrack(
            number,
            outgoing,
            connected,
            startedAt,
            if (connected) startedAt else 0L,
        )
        currentCall = pickFocus()
        Log.i(TAG, "onCallAdded state=${call.state} number=$number outgoing=$outgoing tracks=${tracks.size}")
        // Silence pre-connect audio on every call-add: run right away on the
        // main thread, otherwise post it there.
        val app = applicationContext.applicationContext
        val silence = Runnable { CallAudioGuard.silenceRingback(app) }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            silence.run()
        } else {
            Handler(Looper.getMainLooper()).post(silence)
        }
        val context = applicationContext
        Handler(Looper.getMainLooper()).post { CallAudioGuard.stopHeldTone(context) }
        val s = call.state
        val ca = tracks[call]
        emit("added", s, number, outgoing, ca?.connectedAt ?: 0L)
        refreshRingAndNotif()
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        super.onCallAudioStateChanged(state)
        emitAudio(state)
    }

    fun emitAudio(state: CallAudioState) {
        // The audio change applies to whichever call currently has focus.
        val c = currentCall ?: pickFocus()
        val t = if (c != null) tracks[c] else null
        // -1 means no call has focus.
        val s = c?.state ?: -1
        val spk = (state.route and CallAudioState.ROUTE_SPEAKER) != 0
        // Number and direction come from the track map.
        val number = t?.number ?: ""
        // With no tracked call, direction defaults to outgoing.
        val out = t?.outgoing ?: true
        val onHold = (s == Call.STATE_HOLDING)
        val s2 = mapOf(
            "event" to "audio",
            "state" to s,
            "number" to number,
            "outgoing" to out,
            "callCount" to tracks.size,
            "muted" to state.isMuted,
            "speaker" to spk,
            "route" to state.route,
            "supportedRoutes" to state.supportedRouteMask,
            "bluetooth" to ((state.supportedRouteMask and CallAudioState.ROUTE_BLUETOOTH) != 0),
            "onHold" to onHold,
        )
        Handler(Looper.getMainLooper()).post { InCallPlugin.emitEvent(s2) }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // Unregistering can throw for a call already torn down. That is ignored so cleanup goes
        // on.
        try { call.unregisterCallback(callback) } catch (_: Exception) { }
        // remove returns null for a call that was never tracked, so such a call writes no log
        // entry and emits no "removed" event.
        tracks.remove(call)?.let { ca ->
            // Record why the call ended; the log uses it to tell a rejected
            // call from a missed one.
            try {
                // This must be set before finalizeLog, which reads it to classify the call. A
                // missing cause stores 0, which matches none of the causes in
                // isDeclinedOrCanceled.
                ca.disconnectCause =
                    call.details?.disconnectCause?.code ?: 0
            } catch (_: Exception) { }
            finalizeLog(ca)
            // An empty tracked number falls back to the handle read at removal time.
            val num = if (ca.number.isNotBlank()) ca.number
            else (call.details?.handle?.schemeSpecificPart ?: "")
            emit("removed", Call.STATE_DISCONNECTED, num, ca.outgoing, ca.connectedAt)
        }
        currentCall = pickFocus()
        if (tracks.isEmpty()) {
            // The last call is gone: clear the static state, the ringer and
            // the notification.
            silencedRinging.clear()
            active = null
            currentCall = null
            stopRinging()
            cancelOngoingNotification()
            // Release call audio now and again after 400 ms and 1200 ms.
            val app = applicationContext.applicationContext
            val main = Handler(Looper.getMainLooper())
            val release = Runnable { CallAudioGuard.release(app) }
            // Release runs on the main thread now and again after 400 ms and 1200 ms, so the
            // release happens three times in all.
            main.post(release)
            main.postDelayed(release, 400L)
            main.postDelayed(release, 1200L)
        } else {
            // Another call remains: refresh the ringer and notification and
            // announce the call that now has focus.
            silencedRinging.remove(call)
            refreshRingAndNotif()
            // Uses the focus stored just above, and only recomputes it if that focus is null.
            val f = currentCall ?: pickFocus()?.also { currentCall = it }
            if (f != null) {
                val ft = tracks[f]
                if (ft != null) emit("focus", f.state, ft.number, ft.outgoing, ft.connectedAt)
            }
        }
    }

    override fun onSilenceRinger() {
        super.onSilenceRinger()
        Log.i(TAG, "onSilenceRinger")

        // Only calls ringing right now are marked. An incoming call that starts ringing later is
        // not in the set, so it can start the ringer again.
        for (call in tracks.keys) {
            val t = tracks[call]
            if (t != null && !t.outgoing &&
                (call.state == Call.STATE_RINGING || call.state == Call.STATE_NEW)) {
                silencedRinging.add(call)
            }
        }

        stopRinging()
    }

    private fun isOutgoing(call: Call): Boolean {
        if (Build.VERSION.SDK_INT >= 29) {
            val d = call.details; return d != null && d.callDirection == Call.Details.DIRECTION_OUTGOING
        }
        // STATE_CONNECTING/DIALING are OUTGOING states; pre-API-29 fallback only.
        return call.state == Call.STATE_DIALING || call.state == Call.STATE_CONNECTING
    }

    /**
     * Focus order: ringing/new, then active, then dialing/connecting, then
     * held, else the last tracked call.
     */
    fun pickFocus(): Call? {
        // Snapshot of the keys. IdentityHashMap has no defined iteration order, so when several
        // calls share a state the pick among them is arbitrary, and "last" is only last in
        // iteration order.
        val all = tracks.keys.toList()
        if (all.isEmpty()) return null

        return all.firstOrNull { it.state == Call.STATE_RINGING || it.state == Call.STATE_NEW }
            ?: all.firstOrNull { it.state == Call.STATE_ACTIVE }
            ?: all.firstOrNull { it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING }
            ?: all.firstOrNull { it.state == Call.STATE_HOLDING }
            ?: all.lastOrNull()
    }

    private fun ensureOngoingChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is created only once. Later runs leave an existing channel's settings
        // unchanged.
        if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
            val ch = NotificationChannel(CHANNEL_ONGOING, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
            ch.description = "Shows the call in progress"
            ch.setShowBadge(false)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
        }
    }

    private fun ensureRingingChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_RINGING) == null) {
            val ch = NotificationChannel(CHANNEL_RINGING, "Incoming call", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Shows incoming calls"
            ch.setShowBadge(false)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The channel has no sound or vibration, since the ring comes from CallSound.
            ch.setSound(null, null)
            ch.enableVibration(false)
            nm.createNotificationChannel(ch)
        }
    }

    private fun openAppIntent(): Intent = Intent(this, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        putExtra("yeivo_cellular_incall", true)
    }

    private fun postIncomingNotification(number: String) {
        ensureRingingChannel()
        val display = if (number.isBlank()) "Unknown" else number
        val caller = Person.Builder().setName(display).setImportant(true).build()

        // Each PendingIntent has its own request code (0, 10–14). contentPi and fullPi wrap equal
        // intents, so sharing a code would make them one PendingIntent, and FLAG_UPDATE_CURRENT
        // would rewrite it for both.
        val contentPi = PendingIntent.getActivity(this, 10, openAppIntent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val fullPi = PendingIntent.getActivity(this, 11, openAppIntent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val answerAction = PendingIntent.getBroadcast(this, 12,
            Intent(this, CallActionReceiver::class.java).setAction(ACTION_CELLULAR_ANSWER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val declineAction = PendingIntent.getBroadcast(this, 13,
            Intent(this, CallActionReceiver::class.java).setAction(ACTION_CELLULAR_DECLINE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Any second tracked call turns this into a call-waiting notification.
        val title = if (tracks.size > 1) "Incoming call (waiting)" else "Incoming call"
        val notif = NotificationCompat.Builder(this, CHANNEL_RINGING)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(title)
            .setContentText(display)
            .setSubText("KUKU CALLS")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setColor(0xFF0071E3.toInt())
            .setContentIntent(contentPi)
            .setFullScreenIntent(fullPi, true)
            .setTimeoutAfter(90000L)
            .addPerson(caller)
            .addAction(R.drawable.ic_stat_call, "Decline", declineAction)
            .addAction(R.drawable.ic_stat_call, "Answer", answerAction)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setSilent(true)
            .build()
        // Incoming and ongoing notifications share NOTIF_ID, so posting one replaces the other.
        promoteToForeground(notif, "ringing")
    }

    private fun postOngoingNotification(number: String, state: Int, calls: Int) {
        ensureOngoingChannel()
        val display = number.ifBlank { "KUKU Call" }
        val stateLabel = when {
            // For example 3 calls with the focus on hold gives "On hold · 2 waiting".
            calls > 1 && state == Call.STATE_HOLDING -> "On hold · ${calls - 1} waiting"
            calls > 1 -> "KUKU Call · $calls"
            state == Call.STATE_DIALING || state == Call.STATE_CONNECTING -> "Calling…"
            state == Call.STATE_HOLDING -> "On hold"
            else -> "KUKU Call"
        }

        val contentPi = PendingIntent.getActivity(this, 0, openAppIntent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val declineAction = PendingIntent.getBroadcast(this, 14,
            Intent(this, CallActionReceiver::class.java).setAction(ACTION_CELLULAR_DECLINE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(stateLabel)
            .setContentText(display)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPi)
            .addAction(R.drawable.ic_stat_call, "End", declineAction)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setSilent(true)
            .build()
        promoteToForeground(notif, "ongoing")
    }

    /** startForeground, falling back to a plain [NotificationManager.notify]
     *  if it throws, so the notification is still shown. */
    private fun promoteToForeground(notif: Notification, what: String) {
        try {
            // From API 34 startForeground must be given the phone-call service type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForeground $what failed", e)
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(NOTIF_ID, notif)
        }
    }

    /** Leaves the foreground state, then cancels the notification directly, since it may have
     *  been posted by the plain notify fallback. */
    private fun cancelOngoingNotification() {
        try {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        } finally {
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIF_ID)
        }
    }

    /** Re-reads the current audio state and emits it. */
    fun pushAudioState() {
        try { getCallAudioState()?.let { emitAudio(it) } } catch (_: Exception) { }
    }

    /** Starts or stops the ringer and posts the incoming or ongoing
     *  notification for the current calls. */
    fun refreshRingAndNotif() {
        val focus = currentCall ?: pickFocus()?.also { currentCall = it }
        if (focus == null) { stopRinging(); cancelOngoingNotification(); return }

        // A focus call with no track returns here and leaves the ringer and the notification as
        // they are.
        val focusTrack = tracks[focus] ?: return
        val focusRinging = !focusTrack.outgoing &&
            (focus.state == Call.STATE_RINGING || focus.state == Call.STATE_NEW)

        val hasAnyRinging = tracks.any { (c, t) ->
            !t.outgoing && (c.state == Call.STATE_RINGING || c.state == Call.STATE_NEW)
        }

        if (focusRinging || hasAnyRinging) {
            // The notification names the first ringing incoming call found, falling back to the
            // focus call.
            val ringer = tracks.entries.firstOrNull {
                !it.value.outgoing && (it.key.state == Call.STATE_RINGING || it.key.state == Call.STATE_NEW)
            }?.key ?: focus
            val num = tracks[ringer]?.number ?: ""

            // Any dialing, active or held call means the ringer plays the call-waiting cue instead
            // of the regular ring.
            val hasPrimary = tracks.any {
                it.key.state == Call.STATE_DIALING || it.key.state == Call.STATE_CONNECTING ||
                it.key.state == Call.STATE_HOLDING || it.key.state == Call.STATE_ACTIVE
            }

            // startRinging may stay silent when every ringing call was silenced, but the incoming
            // notification is still posted.
            startRinging(hasPrimary)
            postIncomingNotification(num)
        } else {
            stopRinging()

            // A focus call that is disconnecting is replaced with a fresh pick. That pick can come
            // back null only when no calls are tracked.
            val pick = if (focus.state == Call.STATE_DISCONNECTED || focus.state == Call.STATE_DISCONNECTING) {
                pickFocus()?.also { currentCall = it }
            } else focus

            if (pick == null) cancelOngoingNotification() else {
                val pt = tracks[pick]
                if (pt != null) postOngoingNotification(pt.number, pick.state, tracks.size)
            }
        }
    }

    fun rejectRinging(call: Call) {
        // Flag before the telephony reject triggers onCallRemoved, so the
        // call-log entry records a REJECTED call rather than a missed one.
        tracks[call]?.rejected = true
        try {
            // REJECT_REASON_DECLINED needs API 30. Older versions reject with no text reply.
            if (Build.VERSION.SDK_INT >= 30) {
                call.reject(Call.REJECT_REASON_DECLINED)
            } else {
                call.reject(false, null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "reject failed — disconnect fallback", e)
            // If reject throws, the call is ended with disconnect instead.
            try { call.disconnect() } catch (e2: Exception) { Log.w(TAG, "disconnect after reject failed", e2) }
        }
    }

    // Incoming calls that are still ringing.
    private fun ringingIncomingCalls(): List<Call> =
        tracks.filter { (c, t) ->
            !t.outgoing && (c.state == Call.STATE_RINGING || c.state == Call.STATE_NEW)
        }.keys.toList()

    private fun shouldAlertMissed(ca: CallTrack): Boolean =
        !isDeclinedOrCanceled(ca)

    private fun isDeclinedOrCanceled(ca: CallTrack): Boolean =
        ca.rejected || ca.disconnectCause == DisconnectCause.LOCAL ||
            ca.disconnectCause == DisconnectCause.CANCELED ||
            ca.disconnectCause == DisconnectCause.REJECTED ||
            ca.disconnectCause == DisconnectCause.ANSWERED_ELSEWHERE ||
            ca.disconnectCause == DisconnectCause.CALL_PULLED

    private fun startRinging(hasPrimary: Boolean) {
        val ringing = ringingIncomingCalls()

        // Ring only while some incoming call is ringing and was not silenced.
        if (ringing.isEmpty() || ringing.all { it in silencedRinging }) return

        // The same tone kind is already playing, so do nothing. Switching between the waiting cue
        // and the regular ring stops the old tone first.
        val isAlreadyPlaying = (isRingingTone && ringingAsWaiting == hasPrimary)
        if (isAlreadyPlaying) return

        if (isRingingTone) stopRinging()
        // The flags are set before the start call and cleared if it throws, so the next refresh
        // tries again.
        isRingingTone = true
        ringingAsWaiting = hasPrimary
        try {
            if (hasPrimary) {
                // Call-waiting cue while another call is up.
                CallSound.INSTANCE.startWaiting(applicationContext)
            } else {
                // Regular ring for the first cellular call.
                CallSound.INSTANCE.start(applicationContext, CallMode.CELLULAR)
            }
        } catch (e: Exception) {
            Log.w(TAG, "CallSound start failed waiting=$hasPrimary", e)
            isRingingTone = false
            ringingAsWaiting = false
        }
    }

    fun stopRinging() {
        // The flags are cleared even if stopping the sound throws.
        isRingingTone = false
        ringingAsWaiting = false
        try { CallSound.INSTANCE.stop(applicationContext, CallMode.CELLULAR) } catch (_: Exception) {}
    }

    private fun finalizeLog(ca: CallTrack) {
        // A track is logged at most once, even if this is reached again for the same track.
        if (ca.logged) return
        ca.logged = true
        val number = ca.number.trim()
        val isPrivate = number.isEmpty()
        val endedAt = System.currentTimeMillis()

        // Duration is measured from when the call actually CONNECTED, so a
        // rejected / missed call (never answered) logs 0s, and an answered
        // call logs its talk time.
        var duration = 0
        if (ca.connected && ca.connectedAt > 0L) {
            // Integer division truncates. For example connectedAt 10_000 and endedAt 75_500 gives
            // 65 s. A clock moved backwards would give a negative value, which is clamped to 0.
            duration = ((endedAt - ca.connectedAt) / 1000L).toInt()
            if (duration < 0) duration = 0
        }

        // Classification by direction + how the call was resolved:
        //   • we dialed it                          → outgoing
        //   • we answered it                        → incoming
        //   • a ringing call that was declined,
        //     canceled or ended elsewhere           → rejected
        //   • any other ringing call                → missed
        var direction = "missed"
        when {
            // Order matters. Outgoing wins over everything, so a declined outgoing call still logs
            // "outgoing". A connected incoming call logs "incoming" whatever its disconnect cause.
            ca.outgoing -> direction = "outgoing"
            ca.connected -> direction = "incoming"
            isDeclinedOrCanceled(ca) -> direction = "rejected"
        }
        val storedNumber = if (isPrivate) "private" else number
        // An example id is "incall_<endedAt>_missed_private".
        val stableId = "incall_${endedAt}_${direction}_$storedNumber"
        val cachedName = if (isPrivate) "Private number" else ""

        val entry = mapOf(
            "id" to stableId,
            "number" to number,
            "name" to cachedName,
            "direction" to direction,
            "durationSec" to duration,
            "atMs" to if (ca.startedAt < 1L) 1L else ca.startedAt,
        )
        // Stash the entry for the call log, and also post it as a live event.
        YeivoCallLogBridge.stash(applicationContext, entry)
        Handler(Looper.getMainLooper()).post {
            YeivoCallLogClient.post(entry)
        }

        // Only a missed call that was not declined or canceled gets a
        // missed-call notification on top of the log entry.
        if (direction == "missed" && shouldAlertMissed(ca)) {
            YeivoMissedCallAlerts.show(
                applicationContext, number, if (isPrivate) "Private number" else "")
        }

        // The log shows "(private)" instead of an empty number.
        val num = if (isPrivate) "(private)" else number
        Log.i(TAG, "logged $direction $num dur=${duration}s cause=${ca.disconnectCause} reject=${ca.rejected} tracksLeft=${tracks.size}")
    }

}
