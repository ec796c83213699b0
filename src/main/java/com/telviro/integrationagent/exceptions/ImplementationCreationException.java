/*
 * Reports that the implementation of a service in a domain could not be created, keeping the
 * cause.
 */
package com.telviro.integrationagent.exceptions;

public class ImplementationCreationException extends AgentException
{
    public ImplementationCreationException(String domain, String service,
            Throwable cause)
    {
        super(LogMessages.IMPLEMENTATION_CREATION.getLogMessage(domain, service), cause);
    }
}
