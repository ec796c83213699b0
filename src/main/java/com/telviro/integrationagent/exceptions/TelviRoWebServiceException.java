/*
 * Reports a web service error for a method, filling its code and description into one
 * TELVIRO_WEB_SERVICE message.
 */
package com.telviro.integrationagent.exceptions;

public class TelviRoWebServiceException extends AgentException {

	public TelviRoWebServiceException(String method, String code, String description)
	{
		super(LogMessages.TELVIRO_WEB_SERVICE.getLogMessage(method, code, description));
	}
	
}
