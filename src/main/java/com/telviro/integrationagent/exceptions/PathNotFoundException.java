/*
 * Names the given path and its resolved form, while the protected constructor lets subclasses
 * supply their own message.
 */
package com.telviro.integrationagent.exceptions;

public class PathNotFoundException extends PathException {
	
	protected PathNotFoundException(String message) {
		super(message);
	}

	public PathNotFoundException(String path, String absPath) {
		super(LogMessages.PATH_NOT_FOUND_2.getLogMessage(path, absPath));
	}

}
