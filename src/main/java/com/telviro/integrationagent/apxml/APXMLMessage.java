package com.telviro.integrationagent.apxml;

import java.io.Serializable;
import java.util.Iterator;

/**
 * 
 * Represents an APXML message.
 */
public interface APXMLMessage extends Serializable {
	
	
	/** The value applied to the "method" element for a "Request" message. */
	public static final String REQUEST_METHOD = "Request";
	
	/** The value applied to the "subclass" element for a "Request" message. */
	public static final String REQUEST_SUBCLASS = null;
	
	/** The value applied to the "method" element for a "Response" message. */
	public static final String RESPONSE_METHOD = "Response";
	
	/** The value applied to the "subclass" element for a "Response" message. */
	public static final String RESPONSE_SUBCLASS = null;
	
	/** The value applied to the "method" element for a "Send" message. */
	public static final String SEND_METHOD = "Send";
	
	/** The value applied to the "subclass" element for a "Send" message. */
	public static final String SEND_SUBCLASS = null;
	
	/** The value applied to the "method" element for an "OK" message. */
	public static final String OK_METHOD = "OK";
	
	/** The value applied to the "subclass" element for an "OK" message. */
	public static final String OK_SUBCLASS = null;
	
	/** The value applied to the "method" element for an "ERROR" message. */
	public static final String ERROR_METHOD = "ERROR";
	
	/** The value applied to the "subclass" element for an "ERROR" message. */
	public static final String ERROR_SUBCLASS = null;
	
	
	//Common Parameter Names:
	
	/** The ErrorCode Parameter Name. If present in an APXML reply, this is the status of the request*/
	public static final String ERROR_CODE = "errorcode";
	
	/** The request ID Parameter Name. */
	public static final String REQUEST_ID = "request_id";
	
	/** The Originator Parameter Name. */
	public static final String ORIGINATOR = "originator";
	
	/** The Recipient Parameter Name. */
	public static final String DESTINATION = "destination";
	
	/** The Integration Agent TelviRo Application name. */
	public static final String AGENT_APPLICATION_ID = "agent_application_id";
	
	/** The Agent Client ID. */
	public static final String AGENT_CLIENT_ID = "agent_client_id";
	
	/** The Company Name. */
	public static final String COMPANY_NAME = "company_name";
	
	/** The Recipient List. */
	public static final String RECIPIENTS = "recipients";
	
	/** The suffix to apply to a token containing a delimiter for a token list. */
	public static final String LIST_DELIM_SUFFIX = "-list-item-delimiter";
		
	/** The SenderName/Source Parameter Name. */
	public static final String APIA_SOURCE = "apia_source";
	
	/** 
	 * A common prefix value for the Sender (Source) Name. By using this, TelviRo agents 
	 * can distinguish APCLIENT and non-APCLIENT requests.
	 */
	public static final String APIA_SOURCE_APCLIENT_PREFIX = "apclient: ";
	
	/** 
	 * A common prefix value for the Sender (Source) Name. By using this, TelviRo agents
	 * can distinguish between TelviRo initiated  and non-TelviRo initiated ones.
	 */
	public static final String APIA_SOURCE_TELVIRO_PREFIX = "telviro: ";
	
	/** 
	 * A common prefix value for the Sender (Source) Name when using the TelviRo integration 
	 * tool.
	 */
	public static final String APIA_SOURCE_INTEGRATION_PREFIX = "integration: ";
	
	/** The Priority Parameter Name. */
	public static final String APIA_PRIORITY = "apia_priority";
	
	/** The value corresponding to the "Normal" priority. */
	public static final String APIA_PRIORITY_NORMAL = "normal";
	
	/** The value corresponding to the "High" priority. */
	public static final String APIA_PRIORITY_HIGH = "high";
	
	/** The Process Group Parameter Name. */
	public static final String APIA_PROCESS_GROUP = "apia_process_group";
	
	/** The Password Parameter Name. */
	public static final String APIA_PASSWORD = "apia_password";


	/**
	 * Returns the transaction ID number of this message.
	 * 
	 * @return the transaction ID number of this message.
	 */
	int getTransactionId();
	
	/**
	 * Sets the transaction ID number of this message.  The value must be between 
	 * <code>0</code> and the maximum integer value, inclusive.
	 * 
	 * @param transactionId the transaction ID of this message.
	 */
	void setTransactionId(int transactionId);
	
	/**
	 * Returns the router method of this message.  The method will always 
	 * contain a non-empty string.
	 * 
	 * @return the router method of this message.
	 */
	String getMethod();
	
	/**
	 * Sets the router method of this message.  The method must always 
	 * contain a non-empty string.
	 * 
	 * @param method the router method of this message.
	 */
	void setMethod(String method);
	
	/**
	 * Returns the subclass of this message.  Messages that do not have 
	 * a subclass will return <code>null</code> when this method is called.  
	 * Otherwise, the subclass will always contain a non-empty string.
	 * 
	 * @return the subclass of this message.
	 */
	String getSubclass();
	
	/**
	 * Sets the subclass of this message.  This method allows a 
	 * <code>null</code> value for the subclass, but the subclass
	 * cannot contain an empty string.
	 * 
	 * @param subclass the subclass of this message.
	 */
	void setSubclass(String subclass);
	
	/**
	 * Returns the {@link APXMLToken} with the given key.
	 * If no {@code APXMLToken} exists with the given key, this method returns null. 
	 * 
	 * @param key The key of the {@code APXMLToken} to retrieve.
	 * @return The {@code APXMLToken} with the given key; may be null.
	 */
	APXMLToken getToken(String key);
	
	/** 
	 * Return the value of the {@link APXMLToken} with the given key.
	 * If there is no {@code APXMLToken} with the given key, this method returns null.
	 * 
	 * @param key The key of the {@code APXMLToken} to retrieve.
	 * @return The value of an {@code APXMLToken} with the given key; may be null.
	 */
	String getValue(String key);
	
	/**
	 * Sets the {@link APXMLToken} with the given key using {@link Type#AUTO}.
	 * If a {@code APXMLToken} with the given key already exists, it is replaced.
	 * 
	 * @param key The key of the {@code APXMLToken} to add.
	 * @param value The value of the {@code APXMLToken} to add;
	 * this value will never be null.
	 * @return The {@code APXMLToken} that was replaced; may be null.
	 */
	APXMLToken setToken(String key, Object value);
	
	/**
	 * Sets the {@link APXMLToken} with the given key and {@link Type}.
	 * If a {@code APXMLToken} with the given key already exists, it is replaced.
	 * 
	 * @param key The key of the {@code APXMLToken} to add.
	 * @param value The value of the {@code APXMLToken} to add;
	 * this value will never be null.
	 * @param type The type of the {@code APXMLToken} to add;
	 * this value may be {@link Type#AUTO} but never null.
	 * @return The {@code APXMLToken} that was replaced; may be null.
	 */
	APXMLToken setToken(String key, Object value, APXMLToken.Type type);
	
	/**
	 * Removes the {@link APXMLToken} with the given key.
	 * 
	 * @param key The key of the {@code APXMLToken} to remove.
	 * @return The {@code APXMLToken} that was removed; may be null.
	 */
	APXMLToken removeToken(String key);
	
	/**
	 * Returns true if this message contains a token with the given key.
	 * 
	 * @param key The key of the token to check for.
	 * @return true if this message contains a token with the given key.
	 */
	boolean hasToken(String key);
	
	/**
	 * Returns an iterator that iterates through each
	 * {@link com.telviro.integrationagent.apxml.APXMLToken} contained in this message.
	 * May not be modified.
	 * 
	 * @return An iterator for each token contained in this message.
	 */
	Iterator<APXMLToken> getTokens();
	
	/**
	 * Returns this message as an APXML String.  
	 * 
	 * @return this message as an APXML String.
	 */
	String toString();
	

}
