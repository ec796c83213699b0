/*
 * Reports a domain missing by name, using the DOMAIN_NOT_FOUND message with no cause.
 */
package com.telviro.integrationagent.exceptions;

public class DomainNotFoundException extends AgentException
{
    public DomainNotFoundException (String name)
    {
        super(LogMessages.DOMAIN_NOT_FOUND.getLogMessage(name));
    }
}
