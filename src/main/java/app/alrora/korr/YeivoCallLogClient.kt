package app.alrora.korr

import io.flutter.plugin.common.EventChannel

/**
 * Stream handler of the call-log event channel: each new call-log entry goes to the Dart side as
 * a live event while it listens. The entries are stashed anyway (YeivoCallLogBridge), so none is
 * lost while nobody listens.
 */
object YeivoCallLogClient : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun post(entry: Map<String, Any?>) {
        sink?.success(entry)
    }
}
