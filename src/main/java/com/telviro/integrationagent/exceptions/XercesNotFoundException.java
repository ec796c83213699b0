/*
 * Keeps as its cause the failure raised because Xerces is not the default XML parser.
 */
package com.telviro.integrationagent.exceptions;

public class XercesNotFoundException extends AgentRuntimeException {
	
	public XercesNotFoundException(Throwable cause) {
		super(LogMessages.XERCES_NOT_FOUND.getLogMessage(), cause);
	}
}
