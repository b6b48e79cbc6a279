package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * String functions of the Kotlin standard library.
 */
public final class StringUtils {
    // True for empty text or text of whitespace only.
    public static boolean isBlank(String text) {
        return StringsKt.isBlank(text);
    }

    // Leading and trailing whitespace removed.
    public static CharSequence trim(String text) {
        return StringsKt.trim(text);
    }

    // A URI part without its "?query": "5551234?body=hi" gives "5551234".
    public static String cleanUriPart(String part) {
        return StringsKt.substringBefore(part, '?', part);
    }

    public static String removePrefix(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    // Text after the last delimiter, or the whole text without one.
    public static String substringAfterLast(String text, char delimiter) {
        return StringsKt.substringAfterLast(text, delimiter, text);
    }

    // True when the text holds the part anywhere, as its callers test MIME types ("image/png"
    // holds "png").
    public static boolean startsWith(String text, String part, boolean ignoreCase) {
        return StringsKt.contains(text, part, ignoreCase);
    }

    // At most maxLength characters from the start, for a log line.
    public static String abbreviate(int maxLength, String text) {
        return StringsKt.take(text, maxLength);
    }

    // The last count characters, or the whole text when it is shorter.
    public static String takeLast(int count, String text) {
        return StringsKt.takeLast(text, count);
    }

    // Every piece between the delimiters, empty pieces included.
    public static List<String> splitString(String text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    // Same as splitString with char delimiters. The mask 6 leaves ignoreCase and limit at their
    // defaults.
    public static List<String> splitChars(String text, char[] delimiters, int defaults) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
