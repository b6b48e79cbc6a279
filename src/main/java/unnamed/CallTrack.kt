package unnamed

/**
 * What the in-call service knows of one call: its number and direction, when it started and
 * connected, and how it ended (rejected by the user, the disconnect cause, already logged).
 */
class CallTrack(
    val number: String,
    val outgoing: Boolean,
    var connected: Boolean,
    val startedAt: Long,
    var connectedAt: Long,
) {
    var rejected = false
    var disconnectCause = 0
    var logged = false
}
