/*
 * Read-only view of a parsed m-retrieve-conf; its package-private constructor lets only code in
 * this package create one.
 */
package app.alrora.korr.mmslib.pdu;

/**
 * m-retrieve-conf: a downloaded message with its addresses, subject and parts.
 */
public class RetrieveConf extends GenericPdu {

    RetrieveConf() {
        super(M_RETRIEVE_CONF);
    }

    public EncodedStringValue getFrom() {
        return from;
    }

    /**
     * Null when no To header was parsed; addresses arrive without their /TYPE= suffix.
     */
    public EncodedStringValue[] getTo() {
        return to;
    }

    public EncodedStringValue[] getCc() {
        return cc;
    }

    public EncodedStringValue getSubject() {
        return subject;
    }

    public PduBody getBody() {
        return body;
    }
}
