// Stand-in for the Flutter embedding's MethodChannel: routes calls by name through the
// BinaryMessenger stand-in, with no codec.
package io.flutter.plugin.common;

import org.json.JSONException;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        // The stand-in lets a handler throw what the app's handlers declare; the messenger
        // answers it as an error.
        void onMethodCall(MethodCall call, Result result) throws JSONException;
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, method, arguments, callback);
    }
}
