package com.telviro.integrationagent.apxml;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.StringUtils;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A class to process APXML messages according to the APXML schema.
 */
public class APXMLMessageImpl implements APXMLMessage, Serializable {
	
	/** Generated serial version UID. */ 
	private static final long serialVersionUID = -6975858927920674836L;

	/** The default transaction ID for an {@link APXMLMessage}. */
	private static final int DEFAULT_TRANSACTION_ID = 0;
	
	
	/** The minimum transaction ID for an {@link APXMLMessage}. */
	private static final int MIN_TRANSACTION_ID = 0;
	
	
	/** The maximum transaction ID for an {@link APXMLMessage}. */
	private static final int MAX_TRANSACTION_ID = Integer.MAX_VALUE;
	
	
	/** The default router method for an {@link APXMLMessage}. */
	private static final String DEFAULT_METHOD = "Add";
	
	
	/** The default subclass for an {@link APXMLMessage}. */
	private static final String DEFAULT_SUBCLASS = "";
	
	
	/**
	 * The XPath expression to use in order to retrieve the transaction 
	 * ID from an APXML document.
	 */
	private static final String TRANSACTION_ID_XPATH = "/transaction/@id";

	/**
	 * The XPath expression to use in order to retrieve the router method 
	 * from an APXML document.
	 */
	private static final String METHOD_XPATH = "/transaction/header/method";
	
	/**
	 * The XPath expression to use in order to retrieve the subclass 
	 * from an APXML document.
	 */
	private static final String SUBCLASS_XPATH = "/transaction/header/subclass";

	/**
	 * The XPath expression to use in order to retrieve the tokens 
	 * from a APXML document.
	 */
	private static final String TOKENS_XPATH = "/transaction/data/*";
	
	/**
	 * The XPath expression to find the type for a given token.
	 */
	private static final String TOKEN_TYPE_XPATH = "@type";
	
	/**
	 * The attribute value for specifying a token's "string" type.
	 */
	private static final String STRING_TYPE = "string";
	
	/**
	 * The attribute value for specifying a token's "numeric" type.
	 */
	private static final String NUMERIC_TYPE = "numeric";
	
	/** The transaction ID associated with this message. */
	private int transactionId;
	
	/** The router method associated with this message. */
	private String method;
	
	/** The subclass associated with this message. */
	private String subclass;

	/** Contains the tokens associated with this message. */
	private Map<String, APXMLToken> tokenMap;
	
	/**
	 * The concrete implementation of the APXMLToken interface used by this class.
	 */
	private class APXMLTokenImpl implements APXMLToken, Serializable {

		/** Generated serial version UID. */
		private static final long serialVersionUID = -3621372709600173808L;
		/** The key associated with this token. */
		private String key;
		
		/** The value associated with this token. */
		private String value;
		
		/** The type associated with this token. */
		private APXMLToken.Type type;
		
		/**
		 * Constructs an instance of {@code APXMLTokenImpl} with the given
		 * key, value, and type.  The key must be a lower-case, non-empty string
		 * without spaces.  The value and type may not be null.
		 * 
		 * @param key the key of the token.
		 * @param value the value of the token.
		 * @param type the type of the token.
		 */
		APXMLTokenImpl(String key, String value, APXMLToken.Type type) {
			// Assertions run only when enabled, so these are checks on callers, not validation.
			// normalizeKey trims only the ends and lowercases, so callers must not pass a key with
			// inner spaces.
			assert key != null;
			assert key.length() > 0;
			assert key.indexOf(' ') == -1;
			assert key.toLowerCase().equals(key);
			assert value != null;
			assert type != null;
			
			this.key = key;
			this.value = value;
			this.type = type;
		}

		/**
		 * Returns the key of this token.  The key will contain 
		 * a non-empty string and cannot contain spaces.
		 * 
		 * @return the key of this token.
		 */
		public String getKey() {
			assert key != null;
			assert key.length() > 0;
			assert key.indexOf(' ') == -1;
			assert key.toLowerCase().equals(key);
			return key;
		}

		/**
		 * Returns the value of this token.  The value is never
		 * <code>null</code>.
		 * 
		 * @return the value of this token.
		 */
		public String getValue() {
			assert value != null;
			return value;
		}
		
		/** Returns the type of this token. */
		public APXMLToken.Type getType() {
			assert type != null;
			return type;
		}
	} // class APXMLTokenImpl
	
	
	/**
	 * Constructs an instance of {@code APXMLMessage} with an empty 
	 * internal token map.
	 */
	public APXMLMessageImpl() {
		setTransactionId(DEFAULT_TRANSACTION_ID);
		setMethod(DEFAULT_METHOD);
		setSubclass(DEFAULT_SUBCLASS);
		// ConcurrentHashMap keeps no insertion order, so tokens are written in toString in no
		// fixed order.
		setTokenMap(new ConcurrentHashMap<String, APXMLToken>());
	}
	
	
	/**
	 * Constructs an instance of {@code APXMLMessage} by parsing a valid APXML
	 * document from the given string.  This constructor will configure properties
	 * such as router method, token map, etc. based on the data contained in the given
	 * string.  The string must contain valid APXML data or a 
	 * {@link DocumentException} will be thrown.
	 * <p>
	 * Once an object is instantiated by this constructor, clients
	 * may use the {@link APXMLMessageImpl#toString()} method to display 
	 * the constructed object back as an APXML string (the behavior is 
	 * undefined if the APXML string parsed by this constructor is 
	 * different than the APXML string returned by 
	 * {@link APXMLMessageImpl#toString()}.
	 * 
	 * @param apxml the APXML data from which this object is constructed.
	 * @throws DocumentException if a problem occurs while parsing the given data.
	 */
	public APXMLMessageImpl(String apxml) throws DocumentException {
		this(new StringReader(apxml));
	}
	
	/**
	 * Constructs an instance of {@code APXMLMessage} by parsing the
	 * given APXML document.  This constructor will configure properties
	 * such as router method, token map, etc. based on the data contained in the given
	 * Reader.  The Reader must contain valid APXML data or a 
	 * {@link DocumentException} will be thrown.  The Reader is not closed by 
	 * this method.
	 * <p>
	 * Once an object is instantiated by this constructor, clients
	 * may use the {@link APXMLMessageImpl#toString()} method to display 
	 * the constructed object back as an APXML string.  However, the 
	 * behavior is undefined if the APXML string parsed by this 
	 * constructor is different than the APXML string returned by 
	 * {@link APXMLMessageImpl#toString()}.
 
	 * 
	 * @param in the Reader containing the APXML data from which this object is constructed.
	 * @throws DocumentException if a problem occurs while parsing the given data.
	 * @throws NullArgumentException if in is null.
	 */
	public APXMLMessageImpl(Reader in) throws DocumentException {
		if (in == null) {
			throw new NullArgumentException("in");
		}
		
		// The map must exist before setTokens runs below. This constructor does not call this(),
		// so no defaults apply: a missing subclass element leaves the subclass null.
		setTokenMap(new ConcurrentHashMap<String, APXMLToken>());
		
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs from incoming documents.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e) {
			// A parser that rejects a feature is reported as DocumentException, so callers handle
			// one checked exception for all parse failures.
			throw new DocumentException(e);
		}
		// The Reader is left open; closing it is the caller's job.
		Document doc = reader.read(in);
		
		Node nd;
		
		nd = doc.selectSingleNode(TRANSACTION_ID_XPATH);
		if (nd != null) {
			// A non-numeric id throws NumberFormatException, and a negative one throws
			// IllegalArgumentException, neither wrapped as DocumentException.
			setTransactionId(Integer.parseInt(doc.selectSingleNode(TRANSACTION_ID_XPATH).getText()));
		}
		else {
			setTransactionId(DEFAULT_TRANSACTION_ID);
		}
		
		// Unlike the id and subclass, the method element is required and must hold non-empty text.
		nd = doc.selectSingleNode(METHOD_XPATH);
		if (nd == null) {
			throw new DocumentException("The APXML message has no " + METHOD_XPATH + " element.");
		}
		setMethod(nd.getText());
		
		nd = doc.selectSingleNode(SUBCLASS_XPATH);
		if (nd != null)
		{
			setSubclass(nd.getText());
		}
		
		// Token names are lowercased, so two elements differing only in case share one key and the
		// later one wins.
		setTokens(doc.selectNodes(TOKENS_XPATH));
	}

	
	/**
	 * Returns the transaction ID contained in this message.
	 * The transaction ID will always be between {@code MIN_TRANSACTION_ID}
	 * and {@code MAX_TRANSACTION_ID}.
	 * 
	 * @return the transaction ID contained in this message.
	 */
	public int getTransactionId() {
		return transactionId;
	}
	
	/**
	 * Sets the transaction ID of this message.  The ID must be
	 * between {@code MIN_TRANSACTION_ID} and {@code MAX_TRANSACTION_ID}
	 * (inclusive) or an {@code IllegalArgumentException} will be thrown.
	 * 
	 * @param transactionId the new transaction ID of this message.
	 * @throws IllegalArgumentException if the transaction ID is invalid.
	 */
	public void setTransactionId(int transactionId) {
		// The upper bound is Integer.MAX_VALUE, so in practice only negative IDs are rejected,
		// e.g. -1.
		if (transactionId < MIN_TRANSACTION_ID || 
			transactionId > MAX_TRANSACTION_ID) {
			// MessageFormat formats the numbers by locale, e.g. in English the maximum prints as
			// 2,147,483,647.
			throw new IllegalArgumentException(
					LogMessages.INVALID_TRANSACTION_ID.getLogMessage(
							transactionId, 
							MIN_TRANSACTION_ID, 
							MAX_TRANSACTION_ID));
		}
		this.transactionId = transactionId;
	}
	
	/**
	 * Returns the router method of this message.  
	 * The method will always contain a non-empty string.
	 * 
	 * @return the router method of this message.
	 */
	public String getMethod() {
		assert method != null;
		assert method.length() > 0;
		return method;
	}
	
	/**
	 * Sets the router method of this message.  The method must always 
	 * contain a non-empty string.  Spaces surrounding the string will 
	 * be trimmed by this method.
	 * 
	 * @param method the router method of this message.
	 */
	public void setMethod(String method) {
		StringUtils.ensureNonEmpty("method", method);
		// The string is trimmed after the check, so " Agent " is stored as "Agent".
		this.method = method.trim();
	}
	
	/**
	 * Returns the subclass of this message.  Messages that do not have 
	 * a subclass will return <code>null</code> when this method is called.  
	 * Otherwise, the subclass will always be a non-empty Java string.
	 * 
	 * @return the subclass of this message.  May return <code>null</code>.
	 */
	public String getSubclass() {
		assert subclass == null || 
			   subclass.length() > 0 && 
			   subclass.trim().length() == subclass.length();
		return subclass;
	}
	
	/**
	 * Sets the subclass of this message.  This method allows a
	 * <code>null</code> value for the subclass, but the subclass
	 * cannot contain an empty string.
	 * 
	 * @param subclass the new subclass of this message.  May be <code>null</code>.
	 */
	public void setSubclass(String subclass) {
		// The stored value must be null or a non-empty trimmed string, as getSubclass asserts.
		this.subclass = StringUtils.normalize(subclass);
	}
	
	/** 
	 * Return the {@link APXMLToken} with the given key.
	 * If there is no {@code APXMLToken} with the given key, this method returns null.
	 * 
	 * @param key The key of the {@code APXMLToken} to retrieve.
	 * @return The {@code APXMLToken} with the given key; may be null.
	 */
	public APXMLToken getToken(String key) {
		// Keys are trimmed and lowercased before lookup, so " ErrorCode " finds the "errorcode"
		// token.
		return getTokenMap().get(normalizeKey(key));
	}

	/** 
	 * Return the value of the {@link APXMLToken} with the given key.
	 * If there is no {@code APXMLToken} with the given key, this method returns null.
	 * 
	 * @param key The key of the {@code APXMLToken} to retrieve.
	 * @return The value of an {@code APXMLToken} with the given key; may be null.
	 */
	public String getValue(String key) {
		APXMLToken token = getToken(key);
		if (token != null) {
			return token.getValue();
		} else {
			return null;
		}
	}


	/** 
	 * Sets the {@link APXMLToken} with the given key using {@link Type#AUTO}.
	 * If a {@code APXMLToken} with the given key already exists, it is replaced.
	 * 
	 * @param key The key of the {@code APXMLToken} to add.
	 * @param value The value of the {@code APXMLToken} to add;
	 * this value will never be null.
	 * @return The {@code APXMLToken} that was replaced; may be null.
	 */
	public APXMLToken setToken(String key, Object value) {
		return setToken(key, value, APXMLToken.Type.AUTO);
	}
	
	/** 
	 * Sets the {@link APXMLToken} with the given key and {@link Type}.
	 * If a {@code APXMLToken} with the given key already exists, it is replaced.
	 * {@link Type#AUTO} is used by default.
	 * 
	 * @param key The key of the {@code APXMLToken} to add.
	 * @param value The value of the {@code APXMLToken} to add;
	 * this value will never be null.
	 * @param type The type of the {@code APXMLToken} to add;
	 * this value may be {@link Type#AUTO} but never null.
	 * @return The {@code APXMLToken} that was replaced; may be null.
	 */
	public APXMLToken setToken(String key, Object value, APXMLToken.Type type) {
		if (type == null) {
			throw new NullArgumentException("type");
		}
		
		// A null value is stored as "", since a token value is never null. Other values are kept
		// by their toString, e.g. Integer 5 becomes "5".
		APXMLToken token = new APXMLTokenImpl(
				normalizeKey(key), 
				value != null ? value.toString() : "",
				type);
		// The token is keyed by its normalized key, so the return value is any earlier token whose
		// key differs only in case or surrounding spaces.
		return getTokenMap().put(token.getKey(), token);
	}
	
	/** 
	 * Removes the {@link APXMLToken} with the given key.
	 * 
	 * @param key The key of the {@code APXMLToken} to remove.
	 * @return The {@code APXMLToken} that was removed; may be null.
	 */
	public APXMLToken removeToken(String key) {
		return getTokenMap().remove(normalizeKey(key));
	}
	

	/**
	 * Returns true if this message contains a token with the given key.
	 * 
	 * @param key The key of the token to check for.
	 * @return true if this message contains a token with the given key.
	 */
	public boolean hasToken(String key) {
		return getTokenMap().containsKey(normalizeKey(key));
	}
	
	/** 
	 * Returns an iterator that iterates through each
	 * {@link com.telviro.integrationagent.apxml.APXMLToken} contained in this message.
	 * May not be modified.
	 * 
	 * @return An iterator for each token contained in this message.
	 */
	public Iterator<APXMLToken> getTokens() {
		// The wrapper makes Iterator.remove throw UnsupportedOperationException. The map's view is
		// weakly consistent, so tokens set during iteration do not cause
		// ConcurrentModificationException.
		return Collections.unmodifiableCollection(getTokenMap().values()).iterator();
	}
	

	/**
	 * Returns an APXML string representation of this object.
	 * 
	 * @return an APXML string representation of this object.
	 */
	public String toString() {
		Document doc = DocumentHelper.createDocument();
		
		Element transaction = doc.addElement("transaction");
		transaction.addAttribute("id", String.valueOf(getTransactionId()));
		addHeader(transaction);
		addData(transaction);
		
		return doc.asXML();
	}
	
	/**
	 * Returns the map containing the tokens for this message.  The map
	 * will always contain non-empty keys and values that are not <code>null</code>.
	 * 
	 * @return the map containing the tokens for this message.
	 */
	private Map<String, APXMLToken> getTokenMap() {
		assert tokenMap != null;
		return tokenMap;
	}
	
	/** Sets the token map. */
	private void setTokenMap(Map<String, APXMLToken> tokenMap) {
		assert tokenMap != null;
		this.tokenMap = tokenMap;
	}
	
	/** Normalizes the given key in order to be used when looking up a token. */
	private static String normalizeKey(String key) {
		StringUtils.ensureNonEmpty("key", key);
		return key.trim().toLowerCase();
	}
	

	/** Adds the header of this message to the given DOM element. */
	private void addHeader(Element transaction) {
		assert transaction != null;
		
		Element header = transaction.addElement("header");
		header.addElement("method").setText(getMethod());

		String subclass = getSubclass();
		// A null subclass writes no element, and parsing the result back gives a null subclass
		// again.
		if (subclass != null) {
			header.addElement("subclass").setText(subclass);
		}
	}
	
	/** Adds the data of this message to the given DOM element. */
	private void addData(Element transaction) {
		assert transaction != null;
		
		Element data = transaction.addElement("data");
		for (APXMLToken token : getTokenMap().values()) {
			addToken(token, data);
		}
	}

	/** Adds the given token to the given DOM element. */
	private void addToken(APXMLToken token, Element data) {
		assert token != null;
		assert data != null;
		// The key becomes the element name, so the parsing constructor reads back the same key.
		Element elt = data.addElement(token.getKey());
		switch (token.getType()) {
			case AUTO:
				// No type attribute is written; getTokenType maps a missing attribute back to
				// AUTO, so the type survives a round trip.
				break; // Do nothing, this is the default type.
			case STRING:
				elt.addAttribute("type", STRING_TYPE);
				break;
			case NUMERIC:
				elt.addAttribute("type", NUMERIC_TYPE);
				break;
		}
		elt.setText(token.getValue());
	}
	
	/** Populates this message from the given data tokens. */
	private void setTokens(List<Node> nodes) {
		assert nodes != null;
		
		for (Node tokenNode : nodes) {
			// Lowercasing here matches normalizeKey, so parsed tokens are found by getToken in any
			// case.
			String key = tokenNode.getName().trim().toLowerCase();
			String value = tokenNode.getText();
			APXMLToken.Type type = getTokenType(tokenNode);
			getTokenMap().put(key, new APXMLTokenImpl(key, value, type));
		}
	}
	
	/** Returns the type of the given token node. */
	private APXMLToken.Type getTokenType(Node tokenNode) {
		assert tokenNode != null;
		
		Node typeNode = tokenNode.selectSingleNode(TOKEN_TYPE_XPATH);
		// The attribute is matched ignoring case and spaces, e.g. " String " gives STRING. A
		// missing or unknown value becomes AUTO.
		String type = typeNode != null ? typeNode.getText().trim().toLowerCase() : "";
		
		if (STRING_TYPE.equals(type)) {
			return APXMLToken.Type.STRING;
		}
		else if (NUMERIC_TYPE.equals(type)) {
			return APXMLToken.Type.NUMERIC;
		}
		else {
			return APXMLToken.Type.AUTO;
		}
	}
}
