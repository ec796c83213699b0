package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service is in an error state.
 */
public class ServiceErrorStateException extends ServiceStateException {

	/**
	 * Shares SOAP fault reporting with the other ServiceStateException subclasses.
	 */
	public ServiceErrorStateException(String domain, String name) {
		super(LogMessages.SERVICE_ERROR_STATE.getLogMessage(domain, name));
	}

}
