package app.alrora.korr.mmslib;

/**
 * Thrown by a PDU setter when a header value lies outside the values the MMS encapsulation allows
 * for that header.
 */
public class InvalidHeaderValueException extends Exception {

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
