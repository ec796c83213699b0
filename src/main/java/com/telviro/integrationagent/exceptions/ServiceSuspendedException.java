package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service is suspended.
 * 
 */
public class ServiceSuspendedException extends ServiceStateException {

	/**
	 * Raised for requests made while suspended; as a ServiceStateException it is SOAP-aware.
	 */
	public ServiceSuspendedException(String domain, String name) {
		super(LogMessages.SERVICE_SUSPENDED.getLogMessage(domain, name));
	}

}
