package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * String concatenation as Kotlin compiles it.
 */
public final class TextConcat {
    public static String concat(String first, String second) {
        return Intrinsics.stringPlus(first, second);
    }
}
