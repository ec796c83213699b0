package com.telviro.integrationagent.exceptions;

/**
 * Thrown when a script function throws an unhandled exception.
 * 
 */
public class ScriptFunctionException extends AgentException implements SOAPAware {

	private static final long serialVersionUID = 5935440878245395028L;

	/**
	 * @param func
	 *            Name of function that threw the exception.
	 * @param location
	 *            Path of file containing script with function func.
	 * @param cause
	 *            The cause of this exception.
	 */
	public ScriptFunctionException(String func, String location, Throwable cause) {
		// cause is both the chained cause and {2}, where it prints via toString, e.g.
		// "java.lang.IllegalStateException: bad input"; a null cause prints "null".
		super(LogMessages.SCRIPT_FUNCTION_EXCEPTION.getLogMessage(func, location, cause), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
