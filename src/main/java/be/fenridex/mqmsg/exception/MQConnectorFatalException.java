/*
 * Unchecked failure raised by the MQ connector for send, receive, conversion or missing-reply
 * errors; its constructors only pass message and cause upward.
 */
package be.fenridex.mqmsg.exception;

public class MQConnectorFatalException extends RuntimeConnectorException {

    public MQConnectorFatalException() {
    }

    public MQConnectorFatalException(String message) {
        super(message);
    }

    public MQConnectorFatalException(Throwable cause) {
        super(cause);
    }

    public MQConnectorFatalException(String message, Throwable cause) {
        super(message, cause);
    }

}
