/*
 * Checked exception for cipher and key failures in the security code; its constructors pass the
 * message and cause straight to Exception.
 */
package com.telviro.integrationagent.security;

/**
 * Base class for all symmetric cipher exceptions.
 */
public class SymmetricCipherException extends Exception
{
    /**
     * Serialization version for this class.
     */
    private static final long serialVersionUID = 370508984990492911L;

    public SymmetricCipherException() 
    {
        super();
    }

    public SymmetricCipherException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    public SymmetricCipherException(String message) 
    {
        super(message);
    }

    public SymmetricCipherException(Throwable cause) 
    {
        super(cause);
    }

}
