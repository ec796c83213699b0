package com.telviro.integrationagent.exceptions;

/**
 * A generic RuntimeException for exceptions that occur within the IA Core but 
 * which need to be propagated up the call stack via the use of RuntimeExceptions.
 */
public class AgentRuntimeException extends RuntimeException
{

    /**
     * This is unchecked and not an AgentException, so handlers catching AgentException never see
     * it.
     */
    public AgentRuntimeException()
    {
        super();
    }

    public AgentRuntimeException(String message)
    {
        super(message);
    }

    public AgentRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public AgentRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
