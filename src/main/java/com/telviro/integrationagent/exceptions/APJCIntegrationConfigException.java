package com.telviro.integrationagent.exceptions;

public class APJCIntegrationConfigException extends AgentException
{

    public APJCIntegrationConfigException(String domain, String name, String path,
            Exception ex)
    {
        // The message is built from domain, name and path, and ex is kept as the cause.
        super(LogMessages.APJC_INTEGRATION_XML.getLogMessage(domain, name, path), ex);
    }

}
