/*
 * Reports a failed Integration Service lookup, with a message chosen by the constructor used.
 */
package com.telviro.integrationagent.exceptions;

public class ServiceNotFoundException extends AgentException {

	/**
	 * The domain-only form uses NO_SERVICE_IN_DOMAIN, meaning the domain holds no services at all.
	 */
	public ServiceNotFoundException(String domain) {
		super(LogMessages.NO_SERVICE_IN_DOMAIN.getLogMessage(domain));
	}
	
	public ServiceNotFoundException(String domain, String name) {
		super(LogMessages.SERVICE_NOT_FOUND.getLogMessage(domain, name));
	}

}
