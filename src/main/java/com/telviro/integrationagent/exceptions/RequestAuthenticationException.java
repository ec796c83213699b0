/*
 * Fixed-text denial for an unauthorised requestor that takes no arguments and exposes itself as a
 * SOAP fault through FaultInfoImpl.
 */
package com.telviro.integrationagent.exceptions;

public class RequestAuthenticationException extends AgentException implements SOAPAware {
	
	public RequestAuthenticationException() {
		super(LogMessages.REQUEST_AUTHENTICATION.getLogMessage());
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
