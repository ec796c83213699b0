package com.telviro.integrationagent.security;

import java.text.MessageFormat;

/**
 * Log messages defined in the security package 
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
	ERROR_INVALID_UNI_KEY("Can't locate Universal Key File named {0}."),
    ERROR_KEY_INIT("Error initializing TripleDES."),
    ERROR_ENCRYPT("Error during encryption."),
    ERROR_DECRYPT("Error during decryption."),
	ERROR_WRITING_FILE("Error writing password file {0}."),
	ERROR_INVALID_KEY("Key not found."),
	;
    
    //--------------------------------------------------------------------------
    // Private Member Variables
    //--------------------------------------------------------------------------
	
	/**
	 * The text of the log message
	 */
	private String logMessage;
	
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
	
	/**
	 * Enum class constructor, instantiates each message with the associated
	 * log message text.
	 * 
	 * @param logMessage The log message text
	 */
	LogMessages(String logMessage)
	{
		setLogMessage( logMessage );
	}
    
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
    
    public String getLogMessage() {
        return this.logMessage;
    }
	/**
	 * @see com.telviro.integrationagent.log.LogMessages#getLogMessage(java.lang.Object[])
	 */
	public String getLogMessage(Object... params)
	{
		return MessageFormat.format( this.logMessage, params );
	}    
	
	//--------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------

	/**
	 * Set the text of the log message
	 * 
	 * @param logMessage  The log message text
	 */
	private void setLogMessage(String logMessage)
	{
		this.logMessage = logMessage;
	}
}
