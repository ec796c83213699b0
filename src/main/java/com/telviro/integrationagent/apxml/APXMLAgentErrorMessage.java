package com.telviro.integrationagent.apxml;

import com.telviro.integrationagent.exceptions.APClientAware;
import com.telviro.integrationagent.exceptions.NullArgumentException;

/**
* Utility class to be used to represent an "Error" APXML message for the 
* immediate caller of the Agent.
*
*/
public class APXMLAgentErrorMessage extends APXMLMessageImpl
{
	/** Generated serial version UID. */
	private static final long serialVersionUID = 2528771059037303714L;

	/** The transaction ID for an agent error message. */
	private static int TRANSACTION_ID = 1;
	

	/** The router method for an agent error message. */
	private static final String METHOD = "Agent";
	
	/** The subclass type for this message. */
	private static final String SUBCLASS = "ERROR";

	/** The error code to use for wrapped exceptions. */
	private static final String GENERIC_ERROR_CODE = "AGENT_ERROR";

	
	/** error message token definitions. */
	private static final String CODE_TOKEN        = "errorcode";
	private static final String TEXT_TOKEN        = "errortext";
	private static final String DETAIL_TOKEN      = "errordetail";
	private static final String INPUT_TOKEN       = "incoming_message";
	
			
	/**
	 * Constructs a new instance of {@code APXMLAgentErrorMessage} from the
	 * given {@link APClientAware}.
	 * 
	 * @param ex the cause of the error condition.
	 */
	public APXMLAgentErrorMessage(APClientAware ex)
	{
		if (ex == null)
		{
			throw new NullArgumentException("ex");
		}
			
		// Every error message built here carries the same transaction ID, whatever the transaction
		// that failed.
		setTransactionId(TRANSACTION_ID);
		setMethod(METHOD);
		setSubclass(SUBCLASS);
		// The four tokens come from the exception's own error info, so the caller sees its code,
		// text, detail and the message that caused it.
		setToken(CODE_TOKEN, ex.getAPXMLErrorInfo().getErrorCode());
		setToken(TEXT_TOKEN, ex.getAPXMLErrorInfo().getErrorText());
		setToken(DETAIL_TOKEN, ex.getAPXMLErrorInfo().getErrorDetail());
		setToken(INPUT_TOKEN, ex.getAPXMLErrorInfo().getIncomingMessage());
	}
	
	/**
	 * Constructs a new instance of {@code APXMLAgentErrorMessage} from the
	 * given {@link Throwable} exception
	 * 
	 * @param ex the cause of the error condition.
	 */
	public APXMLAgentErrorMessage(Throwable ex)
	{
		if (ex == null)
		{
			throw new NullArgumentException("ex");
		}
			
		setTransactionId(TRANSACTION_ID);
		setMethod(METHOD);
		setSubclass(SUBCLASS);
		// A plain Throwable carries no error code, so one fixed generic code stands in for all of
		// them.
		setToken(CODE_TOKEN, GENERIC_ERROR_CODE);
		// getMessage may return null; setToken stores a null value as "", so the token is still
		// written.
		setToken(TEXT_TOKEN, ex.getMessage());
		// Throwable.toString gives the class name followed by any message, which keeps the
		// exception type in the detail.
		setToken(DETAIL_TOKEN, ex.toString());
		// No incoming message is known here, but the token is still set so both constructors
		// produce the same four tokens.
		setToken(INPUT_TOKEN, "");
	}
		
}
