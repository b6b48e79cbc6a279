package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin's String.equals with ignoreCase.
 */
public final class StringEquals {
    // Null-safe: two nulls are equal, a null and a string are not.
    public static boolean equalsIgnoreCase(String first, String second) {
        return StringsKt.equals(first, second, true);
    }
}
