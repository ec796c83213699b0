package com.telviro.integrationagent.exceptions;

/**
 * Thrown when an Integration Service winds up throwing an exception while
 * processing a request.
 */
public class ServiceInvocationException extends AgentException implements SOAPAware {

	private static final long serialVersionUID = -5867251320965195086L;

	/**
	 * cause is what the service threw; the message names only the service, so details come from
	 * the cause.
	 */
	public ServiceInvocationException(String domain, String name, Throwable cause) {
		super(LogMessages.SERVICE_INVOCATION.getLogMessage(domain, name), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
