package unnamed

import android.telecom.Call
import app.alrora.korr.YeivoInCallService

/**
 * The one callback the in-call service registers on every call. On a state change it marks the
 * call connected when it first becomes active, emits the state and refreshes the ringer and the
 * notification.
 */
class CallCallback(private val svc: YeivoInCallService) : Call.Callback() {

    override fun onStateChanged(call: Call, state: Int) {
        val track = svc.tracks[call] ?: return
        // Only the first time: a call resumed from hold keeps its connect time.
        if (state == Call.STATE_ACTIVE && !track.connected) {
            track.connected = true
            track.connectedAt = System.currentTimeMillis()
        }
        YeivoInCallService.currentCall = svc.pickFocus()
        svc.emit("state", state, track.number, track.outgoing, track.connectedAt)
        svc.refreshRingAndNotif()
    }
}
