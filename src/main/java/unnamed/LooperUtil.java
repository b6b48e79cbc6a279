package unnamed;

import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's == on objects: null-safe equals.
 */
public final class LooperUtil {
    // True when both are null or first.equals(second).
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    // True when the calling thread runs on the given looper, e.g. myLooper against the main one.
    public static boolean isSameLooper(Looper first, Looper second) {
        return Intrinsics.areEqual(first, second);
    }
}
