/*
 * Reports a server URI that was registered twice; the URI's string form fills the DUPLICATE_SERVER
 * message.
 */
package com.telviro.integrationagent.exceptions;

import java.net.URI;

public class DuplicateServerException extends AgentException
{
    public DuplicateServerException(URI url)
    {
        super(LogMessages.DUPLICATE_SERVER.getLogMessage(url.toString()));
    }
}
