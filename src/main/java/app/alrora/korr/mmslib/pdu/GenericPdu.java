package app.alrora.korr.mmslib.pdu;

/**
 * An MMS PDU: its X-Mms-Message-Type and the headers the app reads or writes. PduParser fills the
 * fields and PduComposer reads them; the subclasses expose those of their message type.
 */
public class GenericPdu {

    // Header field codes (OMA-MMS-ENC 7.4), high bit set as they appear on the wire.
    static final int BCC = 0x81;
    static final int CC = 0x82;
    static final int CONTENT_LOCATION = 0x83;
    static final int CONTENT_TYPE = 0x84;
    static final int DATE = 0x85;
    static final int DELIVERY_REPORT = 0x86;
    static final int EXPIRY = 0x88;
    static final int FROM = 0x89;
    static final int MESSAGE_CLASS = 0x8A;
    static final int MESSAGE_TYPE = 0x8C;
    static final int MMS_VERSION = 0x8D;
    static final int MESSAGE_SIZE = 0x8E;
    static final int PRIORITY = 0x8F;
    static final int READ_REPORT = 0x90;
    static final int SUBJECT = 0x96;
    static final int TO = 0x97;
    static final int TRANSACTION_ID = 0x98;

    // X-Mms-Message-Type values.
    static final int M_SEND_REQ = 128;
    static final int M_NOTIFICATION_IND = 130;
    static final int M_RETRIEVE_CONF = 132;

    final int messageType;
    byte[] transactionId;
    // 0x92: MMS 1.2
    int mmsVersion = 0x92;
    // Seconds since the epoch; -1 when unset.
    long date = -1L;
    EncodedStringValue from;
    EncodedStringValue[] to;
    EncodedStringValue[] cc;
    EncodedStringValue subject;
    byte[] contentLocation;
    byte[] messageClass;
    // Relative expiry in seconds; -1 when unset.
    long expiry = -1L;
    long messageSize = -1L;
    // Priority and report values; 0 when unset.
    int priority;
    int deliveryReport;
    int readReport;
    PduBody body;

    GenericPdu(int messageType) {
        this.messageType = messageType;
    }

    /** 128 m-send-req, 130 m-notification-ind, 132 m-retrieve-conf, and so on. */
    public int getMessageType() {
        return messageType;
    }
}
