package com.telviro.integrationagent.util.file;

import java.text.MessageFormat;

/**
 * Log messages for the {@link com.telviro.integrationagent.util.file} package.
 *
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
	/**
	 * Logged when the specified file cannot be relocated because it is not
	 * in the source directory.
	 * <p>
	 * {@link MessageFormat} parameters:
	 * <ul>
	 * <li>0: The file that is not in the source directory.</li>
	 * <li>1: The source directory.
	 * </ul>
	 */
	RELOCATE_FILE_NOT_IN_SOURCE_DIR(
		"Unable to transform the file path {0} because it does not " +
		"refer to a file located in {1}."
	),
	
	/**
	 * 	Logged when the name of a file cannot be determined.
	 * <p>
	 * {@link MessageFormat} parameters:
	 * <ul>
	 * <li>0: The path of the file that misses a name.</li>
	 * </ul>
	 */
	NO_FILE_NAME("The file {0} does not specify a file name.");
	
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
		// The template is fixed per constant, and the setter is private, so the template cannot
		// change once the enum is loaded.
		setLogMessage(logMessage);
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.log.LogMessages#getLogMessage(
	 * 	java.lang.Object[])
	 */
	public String getLogMessage(Object... params) {
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a template
		// must be written twice. A placeholder with no matching parameter, such as "{1}", is left
		// in the output as written.
		return MessageFormat.format(logMessage, params);
	}

	/**
	 * Sets the log message for this {@link LogMessages} enum.
	 * 
	 * @param logMessage The log message.
	 */
	private void setLogMessage(String logMessage) {
		// This check runs only when assertions are enabled.
		assert logMessage != null;
		this.logMessage = logMessage;
	}
}
