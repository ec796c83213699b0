package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service is shutdown.
 * 
 */
public class ServiceShutdownException extends ServiceStateException {

	/**
	 * Refused because the service is shut down; reported as a ServiceStateException.
	 */
	public ServiceShutdownException(String domain, String name) {
		super(LogMessages.SERVICE_SHUTDOWN.getLogMessage(domain, name));
	}

}
