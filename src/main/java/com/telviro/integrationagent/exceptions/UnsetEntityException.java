/*
 * Reports an entity that was read before it was set, naming that entity.
 */
package com.telviro.integrationagent.exceptions;

public class UnsetEntityException extends AgentRuntimeException {
	
	public UnsetEntityException(String entity) {
		super(LogMessages.UNSET_ENTITY.getLogMessage(entity));
	}	

}
