/*
 * Keeps as its cause the InterruptedException that ended an Integration Service's request, names
 * that service, and exposes a SOAP fault.
 */
package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service is interrupted.
 * 
 */
public class ServiceInterruptedException extends AgentException implements SOAPAware {

	public ServiceInterruptedException(String domain, String name, InterruptedException cause) {
		super(LogMessages.SERVICE_INTERRUPTED.getLogMessage(domain, name), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
