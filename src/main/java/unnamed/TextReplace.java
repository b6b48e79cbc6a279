package unnamed;

import kotlin.text.StringsKt;

/**
 * Plain-text replacement, as Kotlin's String.replace.
 */
public final class TextReplace {
    // Every occurrence of oldValue replaced; no regular expressions.
    public static String replaceAll(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
