/*
 * Wraps a data-mapping failure for the AP client under status code DATAMAP_FAILED; the non-null
 * cause supplies text and detail.
 */
package com.telviro.integrationagent.exceptions;

public class APClientDataMapException extends AbstractAPClientAwareException
{
    private static final String CODE = "DATAMAP_FAILED";
    
    public APClientDataMapException(Throwable cause, String input)
    {
        super(CODE, cause, input);
    }

}
