/*
 * General configuration error with message, cause and message-plus-cause constructors, each
 * handing its arguments straight to AgentException; IAConfigReadException narrows it.
 */
package com.telviro.integrationagent.exceptions;

public class IAConfigException extends AgentException
{

    public IAConfigException(String message)
    {
        super(message);
    }

    public IAConfigException(Throwable cause)
    {
        super(cause);
    }

    public IAConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
