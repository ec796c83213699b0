package com.telviro.integrationagent.xml;

import java.text.MessageFormat;

/**
 * Logging messages for the {@link com.telviro.integrationagent.xml}
 * package.
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
	/**
	 * The template has no placeholders, so any parameters passed to getLogMessage are ignored and
	 * the text comes back unchanged.
	 */
	HEARTBEAT_UNRECOGNIZED_RESPONSE(
		"The response returned to a registration/heartbeat request is " +
		"unrecognized.");
	
	/**
	 * The log message template for the {@link com.telviro.integrationagent.log.LogMessages} constant.
	 */
	private String logMessage;
	
	/**
	 * Constructor that initializes the with the specified log message.
	 * 
	 * @param logMessage The log message.
	 */
	private LogMessages(String logMessage) {
		setLogMessage(logMessage);
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.log.LogMessages#getLogMessage(
	 * 	java.lang.Object[])
	 */
	public String getLogMessage(Object... params) {
		// Formatting goes through MessageFormat, so a literal apostrophe added to any template
		// must be written twice.
		return MessageFormat.format(logMessage, params);
	}

	/**
	 * Sets the log message for this {@link LogMessages} enum.
	 * 
	 * @param logMessage The log message.
	 */
	private void setLogMessage(String logMessage) {
		assert logMessage != null;
		this.logMessage = logMessage;
	}
}
