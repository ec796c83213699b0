package com.telviro.integrationagent.apxml;

import java.text.MessageFormat;

/** 
 * An enumeration containing the log messages for APXML objects.
 *
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
	/** 
	 * Transaction ID is invalid.
	 * <li><code>{0}</code> - The offending transaction ID.
	 * <li><code>{1}</code> - The minimum transaction ID.
	 * <li><code>{2}</code> - The maximum transaction ID.
	 */
	INVALID_TRANSACTION_ID					("The APXML transaction id {0} is invalid.  " +
											 "The id must be between {1} and {2}, inclusive."),
	/**
	 * APXML method value contains spaces.
	 * <li><code>{0}</code> - The offending method string.
	 */
	METHOD_CONTAINS_SPACES            		("The APXML method {0} contains spaces, which are disallowed."),; 

	
	/** The underlying log message. */
	private String logMessage;
	
	
	/** Constructs an instance of {@code LogMessages}. */
	private LogMessages(String logMessage)
	{
		// Passing through the setter lets the assertion catch a null message when the constants
		// are created.
		setLogMessage(logMessage);
	}
	
	
	/** Returns the log message for this instance. */
	public String getLogMessage(Object... params)
	{
		// Params fill {0}, {1}, {2} in order. An apostrophe in a message is a quote character to
		// MessageFormat and must be doubled to appear.
		return MessageFormat.format(logMessage, params);
	}

	
	/** Sets the log message for this instance. */
	private void setLogMessage(String logMessage)
	{
		assert logMessage != null;
		
		this.logMessage = logMessage;
	}
	
}  // end enum LogMessages
