/*
 * Configuration error raised when the config at a URI cannot be read; the URI's string form fills
 * the message and the cause is kept.
 */
package com.telviro.integrationagent.exceptions;

import java.net.URI;

public class IAConfigReadException extends IAConfigException
{

    public IAConfigReadException(URI config, Throwable cause)
    {
        super(LogMessages.IA_CONFIG_READ.getLogMessage(config.toString()), cause);
    }
}
