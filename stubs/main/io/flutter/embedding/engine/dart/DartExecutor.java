// Stand-in for the Flutter embedding's DartExecutor: no Dart code runs; it is the messenger the
// channels are built on.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
