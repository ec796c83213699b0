package com.telviro.integrationagent.exceptions;

import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.util.ExceptionUtils;

import javax.xml.namespace.QName;

/**
 * Standard implementation of {@link SOAPAware.FaultInfo}.
 * 
 * @see SOAPAware.FaultInfo
 */
public class FaultInfoImpl implements SOAPAware.FaultInfo
{

    /**
     * This is the default fault-code prefix, and the trailing dot separates it from the class
     * name.
     */
    private static final String SERVER_PREFIX = "Server.";

    private Throwable exception;

    private String prefix;

    /**
     * Creates a new instance of this class that will use the
     * {@link #SERVER_PREFIX} prefix.
     * 
     * @param ex
     *            the exception to use
     * @throws NullArgumentException
     *             if <code>ex</code> is null
     */
    public FaultInfoImpl(Throwable ex)
    {
        this(ex, SERVER_PREFIX);
    }

    /**
     * Creates a new instance of this class that will use
     * <code>prefix</code> as the prefix of the returned code.
     * 
     * @param ex
     *            the exception to use
     * @param prefix
     *            the prefix of the fault code. If
     *            <code>null</code> or empty, it will be set to the empty
     *            string.
     * @throws NullArgumentException
     *             if <code>ex</code> is null
     */
    public FaultInfoImpl(Throwable ex, String prefix)
    {
        if (ex == null)
        {
            throw new NullArgumentException("ex");
        }
        // Only blank prefixes are normalized, so a non-blank prefix keeps its spaces, e.g. "
        // Server." stays as given.
        if (prefix == null || prefix.trim().length() == 0)
        {
            prefix = "";
        }
        // Arguments are checked before assignment, so the setter assertions always hold.
        setException(ex);
        setPrefix(prefix);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The returned code is the text of {@link #getPrefix()} appended to the
     * {@link Class#getSimpleName()}. For example, if the prefix of this
     * instance is {@link #SERVER_PREFIX} and it is initialized with a
     * {@link NullPointerException} instance as its exception, the local part
     * of the return value will be "Server.NullPointerException".
     * 
     */
    public QName getCode()
    {
        // The namespace is fixed, and only the local part varies with prefix and exception class.
        return new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(),
                getPrefix() + getException().getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns the value determined by
     * {@link Throwable#getMessage()} of the internal exception.
     */
    public String getMessage()
    {
        // This is null when the wrapped exception was created without a message.
        return getException().getMessage();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns the stacktrace of the internally used
     * exception.
     */
    public String getDetailsAsString()
    {
        return ExceptionUtils.getStackTrace(getException());
    }

    private Throwable getException()
    {
        // Asserts run only with assertions enabled, so the constructor check is what guarantees
        // non-null.
        assert (exception != null);
        return exception;
    }

    private void setException(Throwable exception)
    {
        assert (exception != null);
        this.exception = exception;
    }

    private String getPrefix()
    {
        assert (prefix != null);
        return prefix;
    }

    private void setPrefix(String prefix)
    {
        assert (prefix != null);
        this.prefix = prefix;
    }

}
