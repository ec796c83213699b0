/*
 * Has three forms: the caller's message alone, the generic UNEXPECTED_FATAL message wrapped around
 * a cause, or both a message and a cause.
 */
package com.telviro.integrationagent.exceptions;

public class UnexpectedFatalException extends AgentRuntimeException {

	public UnexpectedFatalException(String message) {
		super(message);
	}

	public UnexpectedFatalException(Throwable ex) {
		super(LogMessages.UNEXPECTED_FATAL.getLogMessage(),ex);
	}
	
	public UnexpectedFatalException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
