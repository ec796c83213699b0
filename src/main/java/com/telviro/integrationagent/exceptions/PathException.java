/*
 * Abstract base for path errors, whose subclasses pass in an already formatted message.
 */
package com.telviro.integrationagent.exceptions;

public abstract class PathException extends AgentException {
	
	protected PathException(String message) {
		super(message);
	}

}
