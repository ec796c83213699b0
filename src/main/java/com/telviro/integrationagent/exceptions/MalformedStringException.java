/*
 * Agent exception that uses its message text verbatim, without a LogMessages pattern.
 */
package com.telviro.integrationagent.exceptions;

public class MalformedStringException extends AgentException {

	public MalformedStringException(String msg) {
		super(msg);
	}
	
}
