package com.telviro.integrationagent.exceptions;

/**
 * The checked counterpart of {@link AgentRuntimeException}: the base class of
 * the exceptions that the IA Core declares and handles.
 */
public class AgentException extends Exception
{

    public AgentException()
    {
        super();
    }

    public AgentException(String message)
    {
        super(message);
    }

    public AgentException(Throwable cause)
    {
        super(cause);
    }

    public AgentException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
