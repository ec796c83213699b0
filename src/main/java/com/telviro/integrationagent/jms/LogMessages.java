/*
 * Each enum constant holds a MessageFormat pattern for a log line or exception message about JMS
 * queue handling. getLogMessage fills the {n} placeholders with the given arguments in order. The
 * constructor stores each pattern once, through setLogMessage.
 */
package com.telviro.integrationagent.jms;

import java.text.MessageFormat;

/**
 * Log and exception messages used by the JMS queue management classes.
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
	//					A P X M L	I D T O K E N
	//--------------------------------------------------------------------
	NO_AGENT_CLIENT_ID("Unable to enqueue the APXML message {0} because it does not have an agent_client_id." +
			"  All APXML messages must have an agent_client_id of the form <domain>|<name> before they can be enqueued."),
	INVALID_AGENT_CLIENT_ID("Unable to enqueue the APXML message {0} because its agent_client_id token does not properly identify an Integration Service." +
	"  All APXML messages must have an agent_client_id of the form <domain>|<name> before they can be enqueued."),
	//	Q U E U E   M A N A G E R   I M P L
	//---------------------------------------------------------------------------------------------------
	INVALID_LIMIT("An invalid limit value of {0} was specified.  The limit must be a positive integer."),
	CLOSE_OUTBOUND_CONSUMER_FAILURE("Unable to close outbound JMS consumer {0} due to an exception."),
	CLOSE_OUTBOUND_SESSION_FAILURE("Unable to close outbound JMS session due to an exception."),
	ENQUEUE_INBOUND_BEGIN("Attempting to enqueue inbound message {0}"),
	ENQUEUE_INBOUND_SUCCESS("Successfully enqueued inbound message."),
	ENQUEUE_INBOUND_FAILED("Failed to enqueue inbound message: {0}"),
	ENQUEUE_OUTBOUND_APXML_BEGIN("Attempting to enqueue outbound APXML message {0}"),
	ENQUEUE_OUTBOUND_APXML_SUCCESS("Successfully enqueued outbound APXML message."),
	
	ENQUEUE_DESTINATION("Adding message to end of queue {0}."),	
	READ_QUEUE_NAME_FAILURE("Unable to read the JMS queues due to an exception."),
	/**
	 * The doubled single quotes are MessageFormat escapes, so the text reads 'normal' and 'high'
	 * with single quotes. A lone quote would start a quoted section instead.
	 */
	SETTING_DEFAULT_PRIORITY("The message does not have a recognized apia_priority token, so it is being set to {0}.  Recognized values are ''normal'' and ''high''."),
	SETTING_DEFAULT_PROCESS_GROUP("The message does not have a non-empty (after trimming leading/trailing whitespace), apia_process_group token, so it is being set to the default process group."),
	/**
	 * Arguments go in order: {0} is the value that was given, {1} is the group that replaces it.
	 */
	SETTING_UNIQUE_PROCESS_GROUP("The message has an apia_process_group token with value {0}, so it is being set to the unique process group {1}.");
	
	private String logMessage;
	
	private LogMessages (String logMessage) {
		setLogMessage(logMessage);
	}

	@Override
	public String getLogMessage (Object ... params) {
		// Numbers get locale grouping, so getLogMessage(1500) on INVALID_LIMIT gives "1,500" in an
		// English locale. Placeholders with no matching argument stay in the text as "{0}", and
		// extra arguments are ignored.
		return MessageFormat.format(logMessage, params);
	}

	private void setLogMessage (String logMessage) {
		// This check runs only when assertions are enabled. Otherwise a null pattern is stored and
		// fails later, inside format.
		assert logMessage != null;
		this.logMessage = logMessage;
	}
}
