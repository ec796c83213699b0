/*
 * Keeps as its cause the failure to format a request to the named server.
 */
package com.telviro.integrationagent.exceptions;

public class RequestFormatException extends AgentException {
	
	public RequestFormatException(String address, Throwable cause) {
		super(LogMessages.REQUEST_FORMAT.getLogMessage(address), cause);
	}

}
