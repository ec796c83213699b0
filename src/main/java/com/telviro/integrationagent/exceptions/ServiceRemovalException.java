/*
 * Keeps as its cause the exception that stopped the Integration Service, given by domain and name,
 * from being removed.
 */
package com.telviro.integrationagent.exceptions;

public class ServiceRemovalException extends AgentException {
	
	public ServiceRemovalException(String domain, String name, Throwable cause) {
		super(LogMessages.SERVICE_REMOVAL.getLogMessage(domain, name), cause);
	}

}
