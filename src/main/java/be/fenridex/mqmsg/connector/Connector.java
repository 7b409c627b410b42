package be.fenridex.mqmsg.connector;

import be.fenridex.mqmsg.exception.RuntimeConnectorException;

/**
 * Generic request/reply contract where T is the outgoing message type and S is the reply type.
 */
public interface Connector<T, S> {

	/**
	 * Sends a message and may or may not return a reply, based on configuration
	 *
	 * @param msg The message to be sent
	 * @return The reply - If a receive queue is not configured on deploy time, null will be returned.
	 * @throws RuntimeConnectorException If the send or receive did not succeed
	 */
	S sendRequest(T msg) throws RuntimeConnectorException;
}
