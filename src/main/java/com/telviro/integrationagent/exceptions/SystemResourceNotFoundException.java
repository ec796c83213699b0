/*
 * Reports a resource name that the system classloader could not locate.
 */
package com.telviro.integrationagent.exceptions;

public class SystemResourceNotFoundException extends AgentException {

	public SystemResourceNotFoundException(String resource) {
		super(LogMessages.SYSTEM_RESOURCE_NOT_FOUND.getLogMessage(resource));
	}

}
