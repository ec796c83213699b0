package com.telviro.integrationagent.exceptions;

/**
 * An exception that indicates that the incoming message should be
 * disregarded (and thus, not be processed by the appropriate component).
 */
public class DiscardProcessingException extends AgentException
{

    /**
     * This stays fixed so serialized instances remain compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 5358176033370321817L;
    
    /**
     * Creates a new {@link DiscardProcessingException} without a cause.
     * <p>
     * Protected so that only subclasses can create an instance without a cause.
     */
    protected DiscardProcessingException()
    {
        super();
    }
    
    /**
     * Creates a new {@link DiscardProcessingException} with the given cause.
     */
    public DiscardProcessingException(Throwable cause)
    {
        // Public callers always supply a cause, and instances without one come only from
        // subclasses.
        super(cause);
    }

}
