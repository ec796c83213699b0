/*
 * Reports a failed connection, naming conn in the CONNECTION message and keeping the cause.
 */
package com.telviro.integrationagent.exceptions;

public class ConnectionException extends AgentException 
{
	public ConnectionException(String conn, Throwable cause)
	{
		super(LogMessages.CONNECTION.getLogMessage(conn), cause);
	}
}
