// Stand-in for the Flutter embedding's FlutterEngine: no engine runs, it only carries the
// messenger that the app's channels use.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    /** The engine ends with its activity: what its channels send afterwards reaches nobody. */
    public void destroy() {
        dartExecutor.detach();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
