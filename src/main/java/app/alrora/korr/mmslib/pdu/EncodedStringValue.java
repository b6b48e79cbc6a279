package app.alrora.korr.mmslib.pdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An Encoded-string-value header (OMA-MMS-ENC 7.2.9): text with the IANA MIBenum of its charset.
 */
public class EncodedStringValue {

    /** MIBenum of UTF-8. */
    static final int UTF_8 = 106;

    final int charset;
    final byte[] text;

    public EncodedStringValue(String text) {
        this(UTF_8, text.getBytes(StandardCharsets.UTF_8));
    }

    EncodedStringValue(int charset, byte[] text) {
        this.charset = charset;
        this.text = text;
    }

    /** Decodes the text with its charset; an unknown or unset charset is read as UTF-8. */
    public String getString() {
        return new String(text, charsetOf(charset));
    }

    private static Charset charsetOf(int mib) {
        final String name;
        if (mib == 3) {
            name = "US-ASCII";
        } else if (mib >= 4 && mib <= 12) {
            // 4-12: ISO-8859-1 to ISO-8859-9
            name = "ISO-8859-" + (mib - 3);
        } else if (mib == 17) {
            name = "Shift_JIS";
        } else if (mib == 1000 || mib == 1013) {
            name = "UTF-16BE";
        } else if (mib == 1014) {
            name = "UTF-16LE";
        } else if (mib == 1015) {
            name = "UTF-16";
        } else if (mib == 2025) {
            name = "GB2312";
        } else if (mib == 2026) {
            name = "Big5";
        } else {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }
}
