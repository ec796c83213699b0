/*
 * Reports that the data map for a domain is not unique, via DATAMAP_NOT_UNIQUE.
 */
package com.telviro.integrationagent.exceptions;

public class DataMapNotUniqueException extends AgentException {

	public DataMapNotUniqueException(String domain)
	{
		super(LogMessages.DATAMAP_NOT_UNIQUE.getLogMessage(domain));
	}
}
