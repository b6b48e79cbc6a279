package app.alrora.korr.mmslib.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes an m-send-req (OMA-MMS-ENC 6.1) with its headers and multipart body, using the WSP
 * encodings the relay expects.
 */
public class PduComposer {

    // Multipart part header codes (WSP): Content-Location and Content-ID.
    private static final int PART_CONTENT_LOCATION = 0x8E;
    private static final int PART_CONTENT_ID = 0xC0;
    // Content-type parameter codes (WSP): Charset, Type and Start.
    private static final int PARAM_CHARSET = 0x81;
    private static final int PARAM_TYPE = 0x89;
    private static final int PARAM_START = 0x8A;
    private static final String[] MESSAGE_CLASSES =
            {"personal", "advertisement", "informational", "auto"};

    private final SendReq pdu;

    public PduComposer(Context context, SendReq pdu) {
        this.pdu = pdu;
    }

    /** Returns the encoded PDU. */
    public byte[] make() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GenericPdu.MESSAGE_TYPE);
        out.write(pdu.messageType);
        out.write(GenericPdu.TRANSACTION_ID);
        text(out, pdu.transactionId);
        out.write(GenericPdu.MMS_VERSION);
        out.write(pdu.mmsVersion);
        if (pdu.date >= 0L) {
            out.write(GenericPdu.DATE);
            longInteger(out, pdu.date);
        }

        // From is mandatory; without the line number the relay fills in the sender
        // (Insert-address-token).
        out.write(GenericPdu.FROM);
        if (pdu.from == null) {
            out.write(1);
            out.write(0x81);
        } else {
            final ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(0x80);
            encodedString(value, address(pdu.from));
            valueLength(out, value.size());
            append(out, value.toByteArray());
        }
        if (pdu.to != null) {
            for (EncodedStringValue to : pdu.to) {
                out.write(GenericPdu.TO);
                encodedString(out, address(to));
            }
        }
        if (pdu.messageClass != null) {
            out.write(GenericPdu.MESSAGE_CLASS);
            final String name = new String(pdu.messageClass, StandardCharsets.UTF_8);
            final int index = indexOf(MESSAGE_CLASSES, name);
            if (index >= 0) {
                out.write(0x80 | index);
            } else {
                text(out, pdu.messageClass);
            }
        }
        if (pdu.expiry >= 0L) {
            // Relative-token followed by the delta in seconds.
            final ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(0x81);
            integer(value, pdu.expiry);
            out.write(GenericPdu.EXPIRY);
            valueLength(out, value.size());
            append(out, value.toByteArray());
        }
        if (pdu.priority != 0) {
            out.write(GenericPdu.PRIORITY);
            out.write(pdu.priority);
        }
        if (pdu.deliveryReport != 0) {
            out.write(GenericPdu.DELIVERY_REPORT);
            out.write(pdu.deliveryReport);
        }
        if (pdu.readReport != 0) {
            out.write(GenericPdu.READ_REPORT);
            out.write(pdu.readReport);
        }
        if (pdu.messageSize >= 0L) {
            out.write(GenericPdu.MESSAGE_SIZE);
            longInteger(out, pdu.messageSize);
        }

        // Content-Type comes last, right before the body.
        final PduBody body = pdu.body != null ? pdu.body : new PduBody();
        final PduPart first = body.getPartsNum() > 0 ? body.getPart(0) : null;
        out.write(GenericPdu.CONTENT_TYPE);
        if (first != null && first.contentType != null && "application/smil".equalsIgnoreCase(
                new String(first.contentType, StandardCharsets.UTF_8))) {
            // multipart/related whose start is the SMIL part, which lays out the others.
            final ByteArrayOutputStream params = new ByteArrayOutputStream();
            if (first.contentId != null) {
                params.write(PARAM_START);
                text(params, angled(first.contentId));
            }
            params.write(PARAM_TYPE);
            text(params, first.contentType);
            contentType(out, "application/vnd.wap.multipart.related".getBytes(
                    StandardCharsets.UTF_8), params.toByteArray());
        } else {
            contentType(out, "application/vnd.wap.multipart.mixed".getBytes(
                    StandardCharsets.UTF_8), new byte[0]);
        }

        // Multipart body: the entry count, then each part's header and data lengths, content
        // type, part headers and data.
        uintvar(out, body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            final PduPart part = body.getPart(i);
            final ByteArrayOutputStream headers = new ByteArrayOutputStream();
            final ByteArrayOutputStream params = new ByteArrayOutputStream();
            if (part.charset != 0) {
                params.write(PARAM_CHARSET);
                integer(params, part.charset);
            }
            contentType(headers, part.contentType, params.toByteArray());
            if (part.contentLocation != null) {
                headers.write(PART_CONTENT_LOCATION);
                text(headers, part.contentLocation);
            }
            if (part.contentId != null) {
                // Quoted-string
                headers.write(PART_CONTENT_ID);
                headers.write('"');
                append(headers, angled(part.contentId));
                headers.write(0);
            }
            final byte[] data = part.data != null ? part.data : new byte[0];
            uintvar(out, headers.size());
            uintvar(out, data.length);
            append(out, headers.toByteArray());
            append(out, data);
        }
        return out.toByteArray();
    }

    /** Phone numbers get the "/TYPE=PLMN" suffix; e-mail addresses are sent as they are. */
    private static EncodedStringValue address(EncodedStringValue value) {
        final String text = value.getString();
        if (text.indexOf('@') >= 0 || text.contains("/TYPE=")) return value;
        return new EncodedStringValue(text + "/TYPE=PLMN");
    }

    private static byte[] angled(byte[] id) {
        if (id.length > 1 && id[0] == '<' && id[id.length - 1] == '>') return id;
        final byte[] out = new byte[id.length + 2];
        out[0] = '<';
        System.arraycopy(id, 0, out, 1, id.length);
        out[out.length - 1] = '>';
        return out;
    }

    /**
     * Content-type-value: the bare media type when there are no parameters, otherwise the
     * general form (value length, media type, parameters).
     */
    private static void contentType(ByteArrayOutputStream out, byte[] type, byte[] params) {
        final ByteArrayOutputStream value = new ByteArrayOutputStream();
        final int code = indexOf(PduPart.CONTENT_TYPES, new String(type, StandardCharsets.UTF_8));
        if (code >= 0) {
            value.write(0x80 | code);
        } else {
            text(value, type);
        }
        if (params.length > 0) {
            valueLength(out, value.size() + params.length);
        }
        append(out, value.toByteArray());
        append(out, params);
    }

    /** Text-string when the text is ASCII; otherwise value length, charset and text. */
    private static void encodedString(ByteArrayOutputStream out, EncodedStringValue value) {
        boolean ascii = true;
        for (byte b : value.text) {
            if (b < 0) ascii = false;
        }
        if (ascii) {
            text(out, value.text);
            return;
        }
        final ByteArrayOutputStream inner = new ByteArrayOutputStream();
        integer(inner, value.charset);
        text(inner, value.text);
        valueLength(out, inner.size());
        append(out, inner.toByteArray());
    }

    /** Text-string: a Quote octet when the first octet is above 127, then the text and NUL. */
    private static void text(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) > 127) out.write(127);
        append(out, text);
        out.write(0);
    }

    /** Integer-value: Short-integer below 128, Long-integer otherwise. */
    private static void integer(ByteArrayOutputStream out, long value) {
        if (value < 128L) {
            out.write(0x80 | (int) value);
        } else {
            longInteger(out, value);
        }
    }

    /** Long-integer: the octet count, then the value big-endian. */
    private static void longInteger(ByteArrayOutputStream out, long value) {
        int count = 1;
        while (count < 8 && (value >>> (8 * count)) != 0L) count++;
        out.write(count);
        for (int i = count - 1; i >= 0; i--) out.write((int) (value >>> (8 * i)) & 0xFF);
    }

    /** Value-length: a short length up to 30, else Length-quote and a uintvar. */
    private static void valueLength(ByteArrayOutputStream out, int length) {
        if (length <= 30) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    /** Uintvar: seven bits an octet, most significant first, the high bit marking more. */
    private static void uintvar(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while (shift < 63 && (value >>> (shift + 7)) != 0L) shift += 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | (int) (value >>> shift) & 0x7F);
        out.write((int) value & 0x7F);
    }

    private static void append(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }
}
