/*
 * Base for requests rejected because of a service's state, taking a preformatted message and
 * exposing a SOAP fault.
 */
package com.telviro.integrationagent.exceptions;

public class ServiceStateException extends AgentException implements SOAPAware {
	
	public ServiceStateException(String message) {
		super(message);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
