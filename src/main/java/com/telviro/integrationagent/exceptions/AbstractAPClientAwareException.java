package com.telviro.integrationagent.exceptions;

/**
 * An abstract implementation of {@link APClientAware} that can be easily extended
 * for use.
 */
public abstract class AbstractAPClientAwareException extends AgentException
        implements
            APClientAware,
            APClientAware.APXMLErrorInfo
{

    private String code;
    private String detail;
    private String input;
    private String text;

    /**
     * 
     * @param code see {@link APXMLErrorInfo#getErrorCode()}
     * @param cause the underlying cause of this exception. This is used to build
     * not only an adequate cause in the stacktrace, but also the text and detail
     * fields in the status packet.
     * @param input see {@link APXMLErrorInfo#getIncomingMessage()}
     */
    protected AbstractAPClientAwareException(String code, Throwable cause,
            String input)
    {
        super(cause);
        setCode(code);
        // A null cause throws NullPointerException here, and a cause without a message leaves the
        // text null.
        setText(cause.getMessage());
        // By default this is the class name plus message, e.g. "java.io.IOException: closed".
        setDetail(cause.toString());
        setInput(input);
    }

    /**
     * {@inheritDoc}
     */
    public String getErrorCode()
    {
        return this.code;
    }

    /**
     * {@inheritDoc}
     */
    public String getErrorText()
    {
        return this.text;
    }

    /**
     * {@inheritDoc}
     */
    public String getErrorDetail()
    {
        return this.detail;
    }

    /**
     * {@inheritDoc}
     */
    public String getIncomingMessage()
    {
        return this.input;
    }

    /**
     * {@inheritDoc}
     */
    public APXMLErrorInfo getAPXMLErrorInfo()
    {
        // The exception is its own error info, so it reports the fields fixed at construction.
        return this;
    }

    private void setCode(String code)
    {
        this.code = code;
    }

    private void setText(String text)
    {
        this.text = text;
    }

    private void setDetail(String detail)
    {
        this.detail = detail;
    }

    private void setInput(String input)
    {
        this.input = input;
    }

}
