/*
 * Reports an invalid service path, naming the file's absolute path in INVALID_SERVICE_PATH.
 */
package com.telviro.integrationagent.exceptions;

import java.io.File;

public class InvalidServicePathException extends AgentException
{
    public InvalidServicePathException(File path)
    {
        super(LogMessages.INVALID_SERVICE_PATH.getLogMessage(path.getAbsolutePath()));
    }

}
