package app.alrora.korr.mmslib;

/**
 * Parser settings shared by every PduParser the app creates.
 */
public final class PduParserUtil {

    private PduParserUtil() {
    }

    /** Content-Disposition part headers are always read, so a part can take its name from them. */
    public static boolean shouldParseContentDisposition() {
        return true;
    }
}
