/*
 * Wraps a failure for the AP client under status code RECOVERY_IN_PROCESS; the non-null cause
 * supplies the status text and detail.
 */
package com.telviro.integrationagent.exceptions;

public class APClientRecoveryInProcessException extends AbstractAPClientAwareException
{
    private static final String CODE = "RECOVERY_IN_PROCESS";
    
    public APClientRecoveryInProcessException(Throwable cause, String input)
    {
        super(CODE, cause, input);
    }

}
