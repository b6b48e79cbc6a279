// Stand-in for the Flutter embedding's BinaryMessenger (the engine is not in this repository).
// There is no codec and no engine: it keeps the handlers the app registers by channel name, lets
// the Dart side's stand-in (the console) call them, and hands what the app sends to that peer.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** What the app sends toward the Dart side. */
    public interface DartPeer {
        void invoke(String channel, String method, Object arguments, MethodChannel.Result callback);

        void event(String channel, Object event);

        void eventError(String channel, String code, String message, Object details);

        void endOfStream(String channel);
    }

    /** The Dart side; set by whoever plays it. Messages sent while it is null are dropped. */
    public static volatile DartPeer peer;

    private volatile boolean detached;
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** The Dart side calls a method on a channel; no handler answers notImplemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** The Dart side starts listening on an event channel; false when the app serves none. */
    public boolean listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                DartPeer p = detached ? null : peer;
                if (p != null) p.event(channel, event);
            }

            @Override
            public void error(String code, String message, Object details) {
                DartPeer p = detached ? null : peer;
                if (p != null) p.eventError(channel, code, message, details);
            }

            @Override
            public void endOfStream() {
                DartPeer p = detached ? null : peer;
                if (p != null) p.endOfStream(channel);
            }
        });
        return true;
    }

    /** The Dart side stops listening. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** The engine is gone: nothing more is sent to the Dart side. */
    public void detach() {
        detached = true;
    }

    void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartPeer p = detached ? null : peer;
        if (p != null) p.invoke(channel, method, arguments, callback);
        else if (callback != null) callback.notImplemented();
    }
}
