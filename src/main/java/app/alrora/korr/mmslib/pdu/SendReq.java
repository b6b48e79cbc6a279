package app.alrora.korr.mmslib.pdu;

import java.nio.charset.StandardCharsets;

import app.alrora.korr.mmslib.InvalidHeaderValueException;

/**
 * m-send-req: a message handed to the relay. PduComposer encodes it; PduParser reads one back.
 */
public class SendReq extends GenericPdu {

    public SendReq() {
        super(M_SEND_REQ);
        transactionId = ("T" + Long.toHexString(System.currentTimeMillis()))
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Without a From the relay inserts the sender's address. */
    public void setFrom(EncodedStringValue value) {
        from = value;
    }

    public void setTo(EncodedStringValue[] value) {
        to = value;
    }

    /** Seconds since the epoch. */
    public void setDate(long value) {
        date = value;
    }

    public void setBody(PduBody value) {
        body = value;
    }

    public void setMessageSize(long value) {
        messageSize = value;
    }

    /** "personal", "advertisement", "informational", "auto" or any other token. */
    public void setMessageClass(byte[] value) {
        messageClass = value;
    }

    /** Relative expiry in seconds. */
    public void setExpiry(long value) {
        expiry = value;
    }

    /** 128 low, 129 normal, 130 high. */
    public void setPriority(int value) throws InvalidHeaderValueException {
        if (value < 0x80 || value > 0x82) {
            throw new InvalidHeaderValueException("priority " + value);
        }
        priority = value;
    }

    /** 128 yes, 129 no. */
    public void setDeliveryReport(int value) throws InvalidHeaderValueException {
        if (value < 0x80 || value > 0x81) {
            throw new InvalidHeaderValueException("delivery report " + value);
        }
        deliveryReport = value;
    }

    /** 128 yes, 129 no. */
    public void setReadReport(int value) throws InvalidHeaderValueException {
        if (value < 0x80 || value > 0x81) {
            throw new InvalidHeaderValueException("read report " + value);
        }
        readReport = value;
    }

    // Read-back of a composed request.
    public EncodedStringValue[] getTo() {
        return to;
    }

    public PduBody getBody() {
        return body;
    }
}
