package app.alrora.korr

import io.flutter.plugin.common.EventChannel

/**
 * Stream handler of the in-call event channel: the in-call service's call events go to the Dart
 * side while it listens, and are dropped otherwise.
 */
object InCallPlugin : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun emitEvent(event: Map<String, Any?>) {
        sink?.success(event)
    }
}
