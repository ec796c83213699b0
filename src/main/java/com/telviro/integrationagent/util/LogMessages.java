package com.telviro.integrationagent.util;

import java.text.MessageFormat;

/**
 * Internationalizable source of log message strings used by this package.
 * 
 * @see com.telviro.integrationagent.util.FileUtils
 * @see com.telviro.integrationagent.util.Log4jConfigChecker
 */
public enum LogMessages implements	com.telviro.integrationagent.log.LogMessages
{
	/**
	 * Each text is a MessageFormat pattern: {n} takes the nth argument, and a single quote starts
	 * a quoted section. A literal quote must therefore be written twice, as in
	 * EMPTY_QUERY_PARAM_KEY.
	 */
	URL_HAS_SCHEME("The URL is not allowed to have a schema (preceding //)."),
	URL_REQUIRES_SCHEME("The URL requires a schema (preceding //)."),
	URL_HAS_AUTHORITY("The URL is not allowed to have a authority (after //)."),
	URL_REQUIRES_AUTHORITY("The URL requires an authority (after //)."),
	URL_HAS_QUERY("The URL is not allowed to have a query component (following ?)."),
	URL_REQUIRES_QUERY("The URL requires a query component (following ?)."),
	URL_HAS_FRAGMENT("The URL is not allowed to have a fragment component (following #)."),
	URL_REQUIRES_FRAGMENT("The URL requires a fragment component (following #)."),
	NO_LOGGERS_FOUND("Log4j is reporting that there are no loggers initialized. This likely indicates that {0} is malformed. Please consult stdout to see any log4j-specific error messages."),
	MISSING_ELEMENT("The XML is missing element <{0}>."),
	UNEXPECTED_ELEMENT("Expecting XML element <{0}>, but instead encountered <{1}>."),
	TIMEOUT_NEGATIVE("The timeout value must be positive.  A negative value of {0} was specified."),
	NO_TRANSPORT_PROTOCOL("The session must contain a mail.transport.protocol property."),
	NO_RECIPIENTS("The message has no recipients."),
	FILE_NOT_ABSOLUTE("The file path {0} is not absolute."),
	UNRECOGNIZED_EXISTENCE_TYPE("Unrecognized existence type {0} specified."),
	UNRECOGNIZED_PATH_TYPE("Unrecognized path type {0} specified."),
	NOT_A_SOAP_MESSAGE("The message with ID {0} does not represent a SOAP call."),
	NONPOSITIVE_TIMEOUT("The timeout value of {0} milliseconds is not positive."),
	NO_DEFAULT_ENCODING("Unable to determine default encoding."),
	EMPTY_QUERY_PARAM_KEY("While parsing the query string {0}, an ''='' was encountered that had no preceding non-empty string key."),
	/**
	 * Numeric arguments are formatted with locale grouping, so 60000 renders as "60,000" in an
	 * English locale.
	 */
	CALLBACK_TIMEOUT("The callback was interrupted because it did not complete within {0} milliseconds."),
	TIMED_OUT_WAITING("Timed out after {0} milliseconds waiting for thread {1}."),
	DEDUPLICATOR_SCHEMA_MISSING("Could not validate the event deduplicator file due to missing {0} file"),
	;
	
	/**
	 * Creates a new <code>LogMessages</code> with the specified
	 * <code>logMessage</code>.  The <code>logMessage</code> is the
	 * non-tokenized version that will be sent to the logger in the event of an
	 * error.
	 * 
	 * @param logMessage Textual, non-tokenized representation that would be
	 * logged if this error event occurs.
	 */
	private LogMessages(String logMessage)
	{
		setLogMessage(logMessage);
	}
	
	/** 
	 * Retrieves the log-string for this enumerated instance by inserting
	 * any embedded tokens with the specified <code>arguments</code> array.
	 * 
	 * @param arguments Array of objects to be used to substitute any tokens
	 * in this log message with literal values.
	 * 
	 * @return The resultant log string for logging.
	 * 
	 * @see java.text.MessageFormat
	 * @see com.telviro.integrationagent.log.LogMessages
	 */
	@Override
	public String getLogMessage(Object... arguments)
	{
		// Extra arguments are ignored, and a placeholder with no matching argument stays as
		// literal text such as "{0}". The pattern is parsed again on every call.
		return MessageFormat.format(logMessage, arguments);
	}
	
	/**
	 * Sets the log message to the specified <code>logMessage</code>.
	 *
	 * @param logMessage Cannot be <code>null</code>.
	 */
	private void setLogMessage(String logMessage)
	{
		// Runs only with assertions enabled. The constructor is only ever passed the literals
		// above.
		assert logMessage != null : "null logMessage";
		
		this.logMessage = logMessage;
	}
	
	private String logMessage;
}
