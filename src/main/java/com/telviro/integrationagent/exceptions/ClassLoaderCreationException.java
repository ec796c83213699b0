/*
 * Reports that a class loader could not be created for a domain and name, building the
 * CLASSLOADER_CREATION message and keeping the cause.
 */
package com.telviro.integrationagent.exceptions;

public class ClassLoaderCreationException extends AgentException
{
    public ClassLoaderCreationException(String domain, 
            String name, Throwable cause)
    {
        super(LogMessages.CLASSLOADER_CREATION.getLogMessage(domain,
                name), cause);
    }
}
