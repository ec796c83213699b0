/*
 * Reports a compile failure, with the COMPILATION_EXCEPTION message filled from the language and
 * msg.
 */
package com.telviro.integrationagent.exceptions;

public class CompilationException extends AgentException
{
    public CompilationException(String language, String msg)
    {
        super(LogMessages.COMPILATION_EXCEPTION.getLogMessage(language, msg));
    }
}
