/*
 * Holds the text templates the script API logs when scripts use APXML data with an empty key or
 * request an Integration Service. Each constant keeps one template, and getLogMessage fills its
 * numbered placeholders when called.
 */
package com.telviro.integrationagent.script.api;

import java.text.MessageFormat;

/**
 * Enum contains the script API log messages.
 * 
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
	/**
	 * The three empty-key messages have no placeholders, so any arguments passed to them are
	 * ignored.
	 */
	GET_EMPTY_APXML_KEY(
			"Attempt to get APXML data with an empty key.  All APXML data elements are associated with a non-empty key (after trimming leading/trailing whitespace)."
	),
	SET_EMPTY_APXML_KEY(
			"Attempt to set APXML data with an empty key.  All APXML data elements must have a non-empty key (after trimming leading/trailing whitespace)."
	),
	REMOVE_EMPTY_APXML_KEY(
			"Attempt to remove APXML data with an empty key.  All APXML data elements are associated with a non-empty key (after trimming leading/trailing whitespace)."
	),
	
	INTEGRATION_SERVICE_REQUEST_ALL_AGENTS_BEGIN(
			"Attempting to make a request to Integration Service ({0},{1}) on any Integration Agent."
	),
	/**
	 * With the arguments ("d", "s", "A1") this gives "...Integration Service (d,s) on Integration
	 * Agent A1."
	 */
	INTEGRATION_SERVICE_REQUEST_ONE_AGENT_BEGIN(
			"Attempting to make a request to Integration Service ({0},{1}) on Integration Agent {2}."
	),
	INTEGRATION_SERVICE_REQUEST_NO_SERVICE(
			"No active Integration Service ({0},{1}) is available."
	),
	INTEGRATION_SERVICE_REQUEST_SUBMIT(
			"Submitting request to URL {0} with the following data: {1}"
	),
	INTEGRATION_SERVICE_REQUEST_SUCCESS(
			"The request was successful and returned the following data: {0}"
	),
	INTEGRATION_SERVICE_REQUEST_FAILURE(
			"The request failed due to an exception."
	),
	;
	
	//--------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------

	/**
	 * Log message text
	 */
	private String logMessage;

	
	//--------------------------------------------------------------------------
	// Enum constructors
	//--------------------------------------------------------------------------

	/**
	 * Enum constructor to set the log message.
	 * 
	 * @param logMessage  Log message text.
	 */
	private LogMessages(String logMessage)
	{
		setLogMessage( logMessage );
	}
	
	
	//--------------------------------------------------------------------------
	// LogMessages implementation methods
	//--------------------------------------------------------------------------

	/**
	 * @see com.telviro.integrationagent.log.LogMessages#getLogMessage(java.lang.Object[])
	 */
	public String getLogMessage(Object... params)
	{
		// Placeholders with no matching argument stay as literal "{n}" in the output, and single
		// quotes in a template would be treated as MessageFormat escapes.
		return MessageFormat.format(logMessage, params);
	}

	//--------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------

	/**
	 * Set the log message text.
	 * @param logMessage The log message.  Must not be null.
	 */
	private void setLogMessage(String logMessage)
	{
		// The check runs only when assertions are enabled (-ea); otherwise a null is stored as is.
		assert( logMessage != null );
		
		this.logMessage = logMessage;
	}
}
