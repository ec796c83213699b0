/*
 * Puts the caller's detail text after the MALFORMED_REQUEST prefix and wraps itself in a
 * FaultInfoImpl for SOAP fault reporting.
 */
package com.telviro.integrationagent.exceptions;

public class MalformedRequestException extends AgentException implements SOAPAware {

	public MalformedRequestException(String message) {
		super(LogMessages.MALFORMED_REQUEST.getLogMessage(message));
	}
	
	public MalformedRequestException(String message, Throwable cause) {
		super(LogMessages.MALFORMED_REQUEST.getLogMessage(message), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
