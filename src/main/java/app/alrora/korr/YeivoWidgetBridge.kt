package app.alrora.korr

import io.flutter.plugin.common.EventChannel

/**
 * Stream handler of the call-route event channel. While the Dart side listens, callRouteSink is
 * its sink; a route parked in pendingCallRoute meanwhile is delivered once when it starts
 * listening.
 */
object YeivoWidgetBridge : EventChannel.StreamHandler {
    var callRouteSink: EventChannel.EventSink? = null
    var pendingCallRoute: Map<String, Any?>? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        callRouteSink = events
        // The parked route is cleared before it is sent, so it is delivered only once.
        val pending = pendingCallRoute ?: return
        pendingCallRoute = null
        events.success(pending)
    }

    override fun onCancel(arguments: Any?) {
        callRouteSink = null
    }
}
