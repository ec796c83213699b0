/*
 * Keeps as its cause the failure to build the script for the Integration Service identified by
 * domain and name.
 */
package com.telviro.integrationagent.exceptions;

public class ScriptCreationException extends AgentException {
	
	public ScriptCreationException(String domain, String name, Exception ex) {
		super(LogMessages.SCRIPT_CREATION.getLogMessage(domain, name), ex);
	}

}
