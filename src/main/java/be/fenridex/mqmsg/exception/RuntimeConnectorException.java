/*
 * Unchecked base for connector failures, letting sendRequest declare it without forcing callers to
 * catch; each constructor delegates to RuntimeException.
 */
package be.fenridex.mqmsg.exception;

public class RuntimeConnectorException extends RuntimeException {

    public RuntimeConnectorException() {
    }

    public RuntimeConnectorException(String message) {
        super(message);
    }

    public RuntimeConnectorException(Throwable cause) {
        super(cause);
    }

    public RuntimeConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

}
