package app.alrora.korr.mmslib.pdu;

/**
 * m-notification-ind: the push that tells the phone an MMS waits at the relay.
 */
public class NotificationInd extends GenericPdu {

    NotificationInd() {
        super(M_NOTIFICATION_IND);
    }

    /** The URI to download the message from. */
    public byte[] getContentLocation() {
        return contentLocation;
    }

    public EncodedStringValue getFrom() {
        return from;
    }
}
