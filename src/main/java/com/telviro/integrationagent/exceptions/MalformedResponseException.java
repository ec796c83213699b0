/*
 * Reports an unparseable reply, naming the server address in the MALFORMED_RESPONSE message, with
 * or without the underlying cause.
 */
package com.telviro.integrationagent.exceptions;

public class MalformedResponseException extends AgentException {

	public MalformedResponseException(String address) {
		super(LogMessages.MALFORMED_RESPONSE.getLogMessage(address));
	}
	
	public MalformedResponseException(String address, Throwable cause) {
		super(LogMessages.MALFORMED_RESPONSE.getLogMessage(address), cause);
	}

}
