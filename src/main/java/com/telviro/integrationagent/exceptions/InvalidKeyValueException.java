/*
 * Reports a key holding an invalid value, with or without a cause; the value is passed as an
 * Object into the INVALID_KEY_VALUE message.
 */
package com.telviro.integrationagent.exceptions;

public class InvalidKeyValueException extends AgentException
{
    public InvalidKeyValueException(String key, Object value)
    {
        super(LogMessages.INVALID_KEY_VALUE.getLogMessage(key, value));
    }

    public InvalidKeyValueException(String key, Object value, Throwable cause)
    {
        super(LogMessages.INVALID_KEY_VALUE.getLogMessage(key, value), cause);
    }
}
