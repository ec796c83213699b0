/*
 * Reports an absolute path where a path relative to the given base directory was required.
 */
package com.telviro.integrationagent.exceptions;

public class PathNotRelativeException extends PathException {

	public PathNotRelativeException(String path, String baseDir) {
		super(LogMessages.PATH_NOT_RELATIVE.getLogMessage(path, baseDir));
	}

}
