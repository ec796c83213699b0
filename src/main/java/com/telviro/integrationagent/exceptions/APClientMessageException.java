/*
 * Wraps a message failure for the AP client under status code INVALID_MESSAGE; the non-null cause
 * supplies text and detail.
 */
package com.telviro.integrationagent.exceptions;

public class APClientMessageException extends AbstractAPClientAwareException
{
    private static final String CODE = "INVALID_MESSAGE";
    
    public APClientMessageException(Throwable cause, String input)
    {
        super(CODE, cause, input);
    }

}
