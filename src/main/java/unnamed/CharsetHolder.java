package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/**
 * Charsets of the Kotlin standard library.
 */
public final class CharsetHolder {
    public static final Charset UTF_8 = Charsets.UTF_8;
    // The charset Kotlin's reader and readText use when none is given.
    public static final Charset defaultCharset = Charsets.UTF_8;
}
