package com.telviro.integrationagent.exceptions;

/**
 * Represents a {@link Throwable} that occurs while attempting to satisfy a
 * <code>getStatus</code> request. It is {@link SOAPAware} so that it can be
 * reported as a fault.
 */
public class GetStatusException extends AgentException implements SOAPAware
{
    /**
     * Creates a new instance of this exception.
     * 
     * @param cause
     *            the cause of this exception
     */
    public GetStatusException(Throwable cause)
    {
        // The message is fixed, and the failure specifics live only in the cause.
        super(LogMessages.GET_STATUS.getLogMessage(), cause);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns a {@link FaultInfoImpl} initialized with
     * <code>this</code> as the internal exception and the default prefix.
     */
    public FaultInfo getFaultInfo()
    {
        // A new fault info is built per call, and its code local part is
        // "Server.GetStatusException", not the cause's class.
        return new FaultInfoImpl(this);
    }

}
