package be.fenridex.mqmsg.connector;

import be.fenridex.mqmsg.exception.MQConnectorFatalException;

/**
 * Narrows the contract to String requests and raw byte replies. Failures surface as the unchecked
 * MQConnectorFatalException.
 */
public interface MQConnector extends Connector<String, byte[]>{

	/**
	 * Sends a String message and may or may not return a byte array reply, based on configuration
	 *
	 * @param message The message to be sent
	 * @return The reply - If a receive queue is not configured on deploy time, null will be returned.
	 * @throws MQConnectorFatalException If the send or receive did not succeed
	 */
    byte[] sendRequest(String message) throws MQConnectorFatalException;

}
