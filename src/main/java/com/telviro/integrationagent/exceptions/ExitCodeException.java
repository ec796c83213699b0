/*
 * Reports that a command ended with a given exit code, with or without a cause; both constructors
 * store the code after the superclass call, so callers can read it back through getExitCode.
 */
package com.telviro.integrationagent.exceptions;

public class ExitCodeException extends AgentException
{
    public ExitCodeException(int exitCode, String command)
    {
        super(LogMessages.EXIT_CODE.getLogMessage(exitCode, command));
        setExitCode(exitCode);
    }
    
    public ExitCodeException(int exitCode, String command, Throwable cause)
    {
        super(LogMessages.EXIT_CODE.getLogMessage(exitCode, command), cause);
        setExitCode(exitCode);
    }
    
    public int getExitCode()
    {
        return this.exitCode;
    }
    
    private void setExitCode(int exitCode)
    {
        this.exitCode = exitCode;
    }

    private int exitCode;
}
