/*
 * Keeps as its cause the exception from a remote server that received the request, and names that
 * server's address.
 */
package com.telviro.integrationagent.exceptions;

public class RemoteServiceException extends AgentException {
	
	public RemoteServiceException(String address, Throwable cause) {
		super(LogMessages.REMOTE_SERVICE.getLogMessage(address), cause);
	}

}
