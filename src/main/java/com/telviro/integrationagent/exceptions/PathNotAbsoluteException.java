/*
 * Reports a path that was required to be absolute but is relative.
 */
package com.telviro.integrationagent.exceptions;

public class PathNotAbsoluteException extends PathException {

	public PathNotAbsoluteException(String path) {
		super(LogMessages.PATH_NOT_ABSOLUTE.getLogMessage(path));
	}

}
