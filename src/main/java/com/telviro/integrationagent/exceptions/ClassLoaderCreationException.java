package com.telviro.integrationagent.exceptions;

public class ClassLoaderCreationException extends AgentException
{
    public ClassLoaderCreationException(String language, 
            String serviceName, Throwable cause)
    {
        // The message names the language and service, and the cause keeps the stack trace.
        super(LogMessages.CLASSLOADER_CREATION.getLogMessage(language,
                serviceName), cause);
    }
}
