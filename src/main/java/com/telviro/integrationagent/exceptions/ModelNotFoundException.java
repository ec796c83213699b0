/*
 * Formats MODEL_NOT_FOUND with the name of the Mule application model that was not located.
 */
package com.telviro.integrationagent.exceptions;

public class ModelNotFoundException extends AgentRuntimeException {

	public ModelNotFoundException(String modelName) {
		super(LogMessages.MODEL_NOT_FOUND.getLogMessage(modelName));
	}
	
}
