/*
 * Reports that a server rejected a heartbeat, passing the server URI and the error text into
 * HEARTBEAT_REJECTED.
 */
package com.telviro.integrationagent.exceptions;

import java.net.URI;

public class HeartbeatRejectedException extends AgentException
{
    public HeartbeatRejectedException(URI server, String error)
    {
        super(LogMessages.HEARTBEAT_REJECTED.getLogMessage(server,error));
    }
}
