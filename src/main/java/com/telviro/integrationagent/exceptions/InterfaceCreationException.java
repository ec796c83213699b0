/*
 * Reports that the interface of a service in a domain could not be created, keeping the cause.
 */
package com.telviro.integrationagent.exceptions;

public class InterfaceCreationException extends AgentException
{
    public InterfaceCreationException(String domain, 
            String service, Throwable cause)
    {
        super(LogMessages.INTERFACE_CREATION.getLogMessage(domain, service), cause);
    }
}
