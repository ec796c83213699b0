/*
 * Wraps a submission failure for the AP client under status code INVALID_SUBMISSION; the non-null
 * cause supplies text and detail.
 */
package com.telviro.integrationagent.exceptions;

public class APClientSubmissionException extends AbstractAPClientAwareException
{
    private static final String CODE = "INVALID_SUBMISSION";
    
    public APClientSubmissionException(Throwable cause, String input)
    {
        super(CODE, cause, input);
    }

}
