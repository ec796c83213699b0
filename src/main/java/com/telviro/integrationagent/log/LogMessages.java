package com.telviro.integrationagent.log;

/**
 * Base interface for all LogMessage enumeration types.
 */
public interface LogMessages {
	/**
	 * Gets the log message after inserting the provided params using
	 * MessageFormat semantics.
	 * 
	 * @param params
	 * @return log message
	 */
	public String getLogMessage(Object... params);
}
