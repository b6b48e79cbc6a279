package unnamed;

import kotlin.text.StringsKt;

/**
 * Multi-line string literals, as Kotlin's trimIndent.
 */
public final class TextBlocks {
    // Drops the common indent and blank first and last lines.
    public static String trimIndent(String text) {
        return StringsKt.trimIndent(text);
    }
}
