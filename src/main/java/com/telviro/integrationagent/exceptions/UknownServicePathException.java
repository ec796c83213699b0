/*
 * Shows the absolute form of a path that is not an existing service config file or directory.
 */
package com.telviro.integrationagent.exceptions;

import java.io.File;

public class UknownServicePathException extends AgentException {
	
	public UknownServicePathException (File path) {
		super(LogMessages.INVALID_SERVICE_PATH.getLogMessage(path.getAbsolutePath()));
	}

}
