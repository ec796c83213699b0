/*
 * Keeps as its cause the exception thrown while releasing the named resource.
 */
package com.telviro.integrationagent.exceptions;

public class ResourceReleaseException extends AgentException {
	
	public ResourceReleaseException(String resource, Throwable cause) {
		super(LogMessages.RESOURCE_RELEASE.getLogMessage(resource), cause);
	}

}
