/*
 * Holds one body part as raw bytes. PduParser fills the content type, charset and name from the
 * content-type value and its parameters, then the Content-Location, Content-ID and disposition
 * headers. PduComposer reads the same fields back when encoding, looking the content type up in
 * CONTENT_TYPES for a one-octet code.
 */
package app.alrora.korr.mmslib.pdu;

/**
 * One part of a multipart body: its content type and charset, the part headers and the data.
 */
public class PduPart {

    /** WSP well-known content types, indexed by their assigned number (0x00-0x3E). */
    static final String[] CONTENT_TYPES = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
            "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
            "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
            "multipart/byterantes", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
            "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
            "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
            "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
            "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
            "text/css", "application/vnd.wap.mms-message",
    };

    // Charset as an IANA MIBenum (106 = UTF-8); 0 when unset.
    int charset;
    /**
     * Media type as bytes; the parser leaves it null when a well-known code falls past the end of
     * CONTENT_TYPES.
     */
    byte[] contentType;
    byte[] contentLocation;
    /**
     * Kept with or without angle brackets; the composer adds them when missing, so img1 is written
     * as <img1>.
     */
    byte[] contentId;
    /**
     * A filename parameter fills this only while it is still null, while a later name parameter
     * overwrites it.
     */
    byte[] name;
    /**
     * Null data is written as a zero-length part.
     */
    byte[] data;

    /**
     * Zero means the composer writes no Charset parameter; 106 is UTF-8.
     */
    public void setCharset(int value) {
        charset = value;
    }

    public void setContentType(byte[] value) {
        contentType = value;
    }

    /**
     * Written as the part's Content-Location header when not null.
     */
    public void setContentLocation(byte[] value) {
        contentLocation = value;
    }

    public void setContentId(byte[] value) {
        contentId = value;
    }

    public void setData(byte[] value) {
        data = value;
    }

    public byte[] getContentType() {
        return contentType;
    }

    public byte[] getContentLocation() {
        return contentLocation;
    }

    /** The name parameter of the content type, or the disposition's file name. */
    public byte[] getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
