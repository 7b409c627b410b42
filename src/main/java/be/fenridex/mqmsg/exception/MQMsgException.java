/*
 * Checked base exception for this package's messaging errors; each constructor passes its message
 * and cause straight to Exception.
 */
package be.fenridex.mqmsg.exception;

public class MQMsgException extends Exception {

    public MQMsgException() {
    }

    public MQMsgException(String message) {
        super(message);
    }

    public MQMsgException(Throwable cause) {
        super(cause);
    }

    public MQMsgException(String message, Throwable cause) {
        super(message, cause);
    }

}
