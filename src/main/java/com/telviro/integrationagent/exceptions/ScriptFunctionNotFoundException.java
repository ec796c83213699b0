package com.telviro.integrationagent.exceptions;

/**
 * Thrown when a requested script function does not exist.
 * 
 */
public class ScriptFunctionNotFoundException extends AgentException implements SOAPAware {

	/**
	 * func and location fill {0} and {1}; there is no cause to chain.
	 */
	public ScriptFunctionNotFoundException(String func, String location) {
		super(LogMessages.SCRIPT_FUNCTION_NOT_FOUND.getLogMessage(func, location));
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
