/*
 * Names the current service, the replacement service and the new configuration location, which
 * must be non-null because its toString is called.
 */
package com.telviro.integrationagent.exceptions;

import java.net.URI;

public class ServiceReplacementException extends AgentException {
	
	public ServiceReplacementException(String currentDomain, String currentName,
			String newDomain, String newName, URI location, Throwable cause) {
		super(LogMessages.SERVICE_REPLACEMENT.getLogMessage(currentDomain, currentName, newDomain, newName, location.toString()), cause);
	}

}
