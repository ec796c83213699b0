package com.telviro.integrationagent.exceptions;

import java.util.concurrent.TimeoutException;

/**
 * Thrown when an Integration Service times out while processing a request.
 * 
 */
public class ServiceTimeoutException extends AgentException implements SOAPAware {

	private static final long serialVersionUID = 97378093494319225L;

	public ServiceTimeoutException(String domain, String name, long timeout, TimeoutException cause) {
		// timeout is in milliseconds and is integer-divided to seconds: 90500 becomes 90, and
		// anything under 1000 becomes 0.
		super(LogMessages.SERVICE_TIMEOUT.getLogMessage(domain, name, (timeout / 1000)), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
