package app.alrora.korr.mmslib.pdu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads an MMS PDU (OMA-MMS-ENC): the headers up to Content-Type, then the multipart body. Knows
 * m-send-req, m-notification-ind and m-retrieve-conf; any other type comes back as a GenericPdu
 * with only its message type.
 */
public class PduParser {

    private final byte[] data;
    private final boolean parseContentDisposition;
    private int pos;

    public PduParser(byte[] data, boolean parseContentDisposition) {
        this.data = data;
        this.parseContentDisposition = parseContentDisposition;
    }

    /** Returns null when the PDU does not start with its message type or is cut short. */
    public GenericPdu parse() {
        try {
            pos = 0;
            if (octet() != GenericPdu.MESSAGE_TYPE) return null;
            final int type = octet();
            final GenericPdu pdu = type == GenericPdu.M_SEND_REQ ? new SendReq()
                    : type == GenericPdu.M_NOTIFICATION_IND ? new NotificationInd()
                    : type == GenericPdu.M_RETRIEVE_CONF ? new RetrieveConf()
                    : new GenericPdu(type);
            while (pos < data.length) {
                final int field = octet();
                if (field < 0x80) {
                    // Application-header: a token name and a text value, neither used here.
                    pos--;
                    text();
                    text();
                    continue;
                }
                switch (field) {
                    case GenericPdu.TRANSACTION_ID:
                        pdu.transactionId = text();
                        break;
                    case GenericPdu.DATE:
                        pdu.date = longInteger();
                        break;
                    case GenericPdu.FROM:
                        pdu.from = from();
                        break;
                    case GenericPdu.TO:
                        pdu.to = append(pdu.to, address(encodedString()));
                        break;
                    case GenericPdu.CC:
                        pdu.cc = append(pdu.cc, address(encodedString()));
                        break;
                    case GenericPdu.SUBJECT:
                        pdu.subject = encodedString();
                        break;
                    case GenericPdu.CONTENT_LOCATION:
                        pdu.contentLocation = text();
                        break;
                    case GenericPdu.MESSAGE_SIZE:
                        pdu.messageSize = longInteger();
                        break;
                    case GenericPdu.CONTENT_TYPE:
                        // Content-Type is the last header; the rest is the body.
                        final PduPart whole = new PduPart();
                        whole.contentType = contentType(whole);
                        final String media = whole.contentType == null ? ""
                                : new String(whole.contentType, StandardCharsets.UTF_8);
                        if (media.toLowerCase(Locale.ROOT).startsWith("application/vnd.wap.multipart.")) {
                            pdu.body = multipart();
                        } else {
                            // A single-part message: the whole body is one part.
                            whole.data = bytes(data.length - pos);
                            pdu.body = new PduBody();
                            pdu.body.addPart(whole);
                        }
                        return pdu;
                    default:
                        skipValue();
                }
            }
            return pdu;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Multipart body: the entry count, then each entry's lengths, content type, headers, data. */
    private PduBody multipart() {
        final PduBody body = new PduBody();
        final int count = uintvar();
        for (int i = 0; i < count; i++) {
            final int headersLength = uintvar();
            final int dataLength = uintvar();
            final int headersEnd = pos + headersLength;
            final PduPart part = new PduPart();
            part.contentType = contentType(part);
            while (pos < headersEnd) {
                partHeader(part);
            }
            pos = headersEnd;
            part.data = bytes(dataLength);
            body.addPart(part);
        }
        return body;
    }

    private void partHeader(PduPart part) {
        final int field = octet();
        switch (field) {
            case 0x8E:
                // Content-Location
                part.contentLocation = text();
                break;
            case 0xC0:
                // Content-ID, a quoted string
                part.contentId = quoted();
                break;
            case 0xAE:
            case 0xC5:
                // Content-Disposition (WSP 1.1 and 1.4 codes)
                if (parseContentDisposition) {
                    disposition(part);
                } else {
                    skipValue();
                }
                break;
            default:
                if (field >= 0x80) {
                    skipValue();
                } else {
                    // Application-header, such as Content-Transfer-Encoding: not used.
                    pos--;
                    text();
                    text();
                }
        }
    }

    /** Value length, the disposition (well-known or token), then parameters. */
    private void disposition(PduPart part) {
        final int end = valueLength() + pos;
        if ((data[pos] & 0xFF) >= 0x80) {
            pos++;
        } else {
            text();
        }
        while (pos < end) {
            parameter(part);
        }
        pos = end;
    }

    /**
     * Content-type-value: a well-known code, a text media type, or the general form with value
     * length, media type and parameters. The charset and name parameters go into part.
     */
    private byte[] contentType(PduPart part) {
        final int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
            return wellKnown(first & 0x7F);
        }
        if (first > 31) return text();
        final int end = valueLength() + pos;
        final int media = data[pos] & 0xFF;
        final byte[] type = media >= 0x80 ? wellKnown(octet() & 0x7F)
                : media > 31 ? text() : wellKnown(longInteger());
        while (pos < end) {
            parameter(part);
        }
        pos = end;
        return type;
    }

    private static byte[] wellKnown(long code) {
        return code < PduPart.CONTENT_TYPES.length
                ? PduPart.CONTENT_TYPES[(int) code].getBytes(StandardCharsets.UTF_8) : null;
    }

    /** A typed parameter (well-known code) or an untyped one (token name); keeps charset and name. */
    private void parameter(PduPart part) {
        final int first = data[pos] & 0xFF;
        final int code;
        if (first >= 0x80) {
            pos++;
            code = first & 0x7F;
        } else if (first <= 30) {
            code = (int) longInteger();
        } else {
            final String name = new String(text(), StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
            code = name.equals("charset") ? 0x01 : name.equals("name") ? 0x17
                    : name.equals("filename") ? 0x18 : -1;
        }
        switch (code) {
            case 0x00:
                // Q: a uintvar
                uintvar();
                break;
            case 0x01:
                // Charset: a well-known charset, or its name when untyped
                if ((data[pos] & 0xFF) > 31 && (data[pos] & 0xFF) < 0x80) {
                    part.charset = "utf-8".equalsIgnoreCase(new String(text(),
                            StandardCharsets.US_ASCII)) ? EncodedStringValue.UTF_8 : 0;
                } else {
                    part.charset = (int) integer();
                }
                break;
            case 0x05:
            case 0x17:
                // Name
                part.name = quoted();
                break;
            case 0x06:
            case 0x18:
                // Filename: stands for the name when the content type gave none
                final byte[] filename = quoted();
                if (part.name == null) part.name = filename;
                break;
            default:
                skipValue();
        }
    }

    /** From: value length, then an address or the Insert-address-token (no address). */
    private EncodedStringValue from() {
        final int end = valueLength() + pos;
        final EncodedStringValue value = octet() == 0x80 ? address(encodedString()) : null;
        pos = end;
        return value;
    }

    /** Drops the "/TYPE=PLMN" style suffix from an address. */
    private static EncodedStringValue address(EncodedStringValue value) {
        final String text = value.getString();
        final int type = text.toUpperCase(Locale.ROOT).indexOf("/TYPE=");
        return type < 0 ? value : new EncodedStringValue(text.substring(0, type));
    }

    /** Encoded-string-value: a Text-string, or value length, charset and Text-string. */
    private EncodedStringValue encodedString() {
        if ((data[pos] & 0xFF) > 31) {
            return new EncodedStringValue(EncodedStringValue.UTF_8, text());
        }
        final int end = valueLength() + pos;
        final int charset = (int) integer();
        final byte[] text = text();
        pos = end;
        return new EncodedStringValue(charset, text);
    }

    /** Skips a header or parameter value by its first octet: short integer, length-prefixed, text. */
    private void skipValue() {
        final int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
        } else if (first <= 31) {
            final int length = valueLength();
            pos += length;
        } else {
            text();
        }
    }

    /** Text-string: up to the NUL, without a leading Quote octet. */
    private byte[] text() {
        if ((data[pos] & 0xFF) == 127) pos++;
        int end = pos;
        while (data[end] != 0) end++;
        final byte[] text = Arrays.copyOfRange(data, pos, end);
        pos = end + 1;
        return text;
    }

    /** Quoted-string or Text-string, without the leading quote. */
    private byte[] quoted() {
        if (data[pos] == '"') pos++;
        return text();
    }

    /** Integer-value: Short-integer or Long-integer. */
    private long integer() {
        final int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
            return first & 0x7F;
        }
        return longInteger();
    }

    private long longInteger() {
        final int count = octet();
        if (count > 8) throw new IllegalStateException("long integer of " + count);
        long value = 0L;
        for (int i = 0; i < count; i++) value = (value << 8) | octet();
        return value;
    }

    /** Value-length: a short length (0-30), or Length-quote (31) and a uintvar. */
    private int valueLength() {
        final int first = octet();
        if (first < 31) return first;
        if (first == 31) return uintvar();
        throw new IllegalStateException("value length " + first);
    }

    private int uintvar() {
        int value = 0;
        int octet;
        do {
            octet = octet();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    private byte[] bytes(int count) {
        if (count < 0 || pos + count > data.length) throw new IndexOutOfBoundsException("part data");
        final byte[] out = Arrays.copyOfRange(data, pos, pos + count);
        pos += count;
        return out;
    }

    private int octet() {
        return data[pos++] & 0xFF;
    }

    private static EncodedStringValue[] append(EncodedStringValue[] list, EncodedStringValue value) {
        final EncodedStringValue[] out = list == null ? new EncodedStringValue[1]
                : Arrays.copyOf(list, list.length + 1);
        out[out.length - 1] = value;
        return out;
    }
}
