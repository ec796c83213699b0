/*
 * Service-creation failure for a duplicate service; domain and service go into the message and are
 * also passed separately to the superclass.
 */
package com.telviro.integrationagent.exceptions;

public class DuplicateServiceException extends ServiceCreationException
{
    public DuplicateServiceException(String domain, String service)
    {
        super(LogMessages.DUPLICATE_SERVICE.getLogMessage(domain, service),
                domain, service);
    }
}
