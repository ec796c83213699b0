package com.telviro.integrationagent.exceptions;

/**
 * A specific {@link DiscardProcessingException} thrown when discarding of
 * processing is not properly implemented.
 * 
 * @see DiscardProcessingException
 */
public class DiscardProcessingNotImplementedException extends
        DiscardProcessingException
{

    /**
     * This has its own serialVersionUID, separate from the parent's.
     */
    private static final long serialVersionUID = 4362113811040348949L;

    /**
     * Creates a new instance with the given cause.
     * 
     * @param cause
     *            the cause
     */
    public DiscardProcessingNotImplementedException(Throwable cause)
    {
        // This is the only constructor, so callers must always pass a cause here.
        super(cause);
    }

}
