/*
 * Reports a refused state change for an Integration Service, with both RuntimeState values printed
 * through their toString as {2} and {3}.
 */
package com.telviro.integrationagent.exceptions;

import com.telviro.integrationagent.services.RuntimeState;

public class ServiceStateChangeException extends AgentException {
	
	public ServiceStateChangeException(String domain, String name, RuntimeState curState, RuntimeState newState) {
		super(LogMessages.SERVICE_STATE_CHANGE.getLogMessage(domain, name, curState, newState));
	}

}
