package com.telviro.integrationagent.exceptions;

/**
 * Indicates a problem executing a legacy script as indicated by a given
 * cause.
 */
public class LegacyScriptExecutionException extends AgentException
{

    /**
     * Creates a new instance of this exception with the given cause.
     * 
     * @param ex
     *            the cause
     */
    public LegacyScriptExecutionException(Exception ex)
    {
        // The message is fixed, and what went wrong is carried only by the cause.
        super(LogMessages.LEGACY_SCRIPT_EXECUTION.getLogMessage(), ex);
    }

}
