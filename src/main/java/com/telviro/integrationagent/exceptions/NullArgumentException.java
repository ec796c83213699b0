/*
 * An IllegalArgumentException whose message names the argument that was null.
 */
package com.telviro.integrationagent.exceptions;

public class NullArgumentException extends IllegalArgumentException {
	
	public NullArgumentException(String name) {
		super(LogMessages.NULL_ARGUMENT.getLogMessage(name));
	}

}
