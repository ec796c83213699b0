package com.telviro.integrationagent.authentication;

import java.text.MessageFormat;

/**
 * Log messages for this package.
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
     /**
      * Each {0}-style placeholder is filled by MessageFormat. Messages with no placeholders ignore
      * any arguments.
      */
     AUTHENTICATOR_NO_PASSWORD("The request did not specify a password."),
     AUTHENTICATOR_WRONG_PASSWORD("The request specified an incorrect password"),
     AUTHENTICATOR_NOT_IPV4_MASK("The mask {0} is not a valid IPv4 mask.  A valid IPv4 mask has the form ?.?.?.? where ? is either an integer between 0 and 255, inclusive, or an asterisk (*)."),
     AUTHENTICATOR_NO_REMOTE_ADDR("The request did not specify a remote address."),
     AUTHENTICATOR_WRONG_REMOTE_ADDR("The request specified the following disallowed remote address: {0}"),
     AUTHENTICATOR_CONJUNCTIVE_DENIED("There were no child authenticators to accept the request"),
     AUTHENTICATOR_DISJUNCTIVE_DENIED("None of the child authenticators accepted the request.");
     
     /** The log message */
    private String logMessage;

    /** 
     * Constructs an <code>LogMessages</code> with the 
	 * underlying log message.
     * @param logMessage The log message 
     */
    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }
    
     /*
     * @see com.telviro.integrationagent.log.LogMessages#getLogMessage
     */
    public String getLogMessage(Object... params) {
        // MessageFormat treats single quotes as quoting characters. An apostrophe added to a
        // message would disappear unless it is doubled. A missing argument leaves its placeholder
        // as written.
        return MessageFormat.format(logMessage, params);
    }

	/**
	 * Sets the underlying log message.
	 * This method assumes that <code>logMessage</code>
	 * is not null
	 * @param logMessage The log message 
	 */
	private void setLogMessage(String logMessage) {
		assert logMessage != null;
		this.logMessage = logMessage;
	}
	
}
