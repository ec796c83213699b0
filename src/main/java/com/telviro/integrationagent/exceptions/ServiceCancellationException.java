/*
 * Carries the domain and name of the Integration Service that cancelled a request, and reports it
 * as a SOAP fault through FaultInfoImpl.
 */
package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service cancels a request.
 */
public class ServiceCancellationException extends AgentException implements SOAPAware {

	/**
	 * A fixed serialVersionUID keeps the serialised form compatible even when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 7613135588496483654L;

	public ServiceCancellationException(String domain, String name) {
		super(LogMessages.SERVICE_CANCELLATION.getLogMessage(domain, name));
	}	
	
	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}
		
}
