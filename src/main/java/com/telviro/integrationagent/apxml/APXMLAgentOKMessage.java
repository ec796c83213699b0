package com.telviro.integrationagent.apxml;

/**
 * Utility class to be used to represent an "OK" APXML message for the 
 * immediate caller of the Agent. 
 *
 */
public class APXMLAgentOKMessage extends APXMLMessageImpl {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 6563058292703258938L;

	/** The router method for an agent OK message. */
	private static final String METHOD = "Agent";
	
	/** The subclass type for this message. */
	private static final String SUBCLASS = "OK";
	

	
	/**
	 * Constructs a new instance of {@code APXMLAgentOKMessage}.
	 *
	 */
	public APXMLAgentOKMessage()
	{
		// The superclass constructor has already set the transaction ID to 0, so only method and
		// subclass change here.
		setMethod(METHOD);
		setSubclass(SUBCLASS);
	}
	
	/**
	 * Constructs a new instance of {@code APXMLAgentOKMessage}
	 * with the given transactionId.
	 *
	 */
	public APXMLAgentOKMessage(int transactionId)
	{
		// this() must run first so the method and subclass are set before the ID.
		this();
		// Negative IDs are rejected by setTransactionId with an IllegalArgumentException.
		setTransactionId(transactionId);
	}
		
}
