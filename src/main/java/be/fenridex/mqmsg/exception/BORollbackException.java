package be.fenridex.mqmsg.exception;

/**
 * Exception signalling that the complete transaction has to be rolled back.
 * Besides the message it carries a <code>number</code> and a <code>type</code>
 * that can be used to build an appropriate error reply.
 */
public class BORollbackException extends MQMsgException {

    private final Long number;
    private final String type;

    /**
     * Neither number nor type is checked, so either may be null. Code building the error reply
     * must allow for that.
     */
    public BORollbackException(Long number, String message, String type) {
        super(message);
        this.number = number;
        this.type = type;
    }

    /**
     * Gets the number argument of this exception
     * @return The number argument from constructor
     */
    public Long getNumber() {
        return number;
    }

    /**
     * Gets the type argument of this exception
     * @return The type argument from constructor
     */
    public String getType() {
        return type;
    }

}
