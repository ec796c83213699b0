package com.telviro.integrationagent.authentication;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.util.ArrayList;
import java.util.List;

/**
 * An authenticator that performs a disjunction 
 * of its child authenticators. 
 */
public class DisjunctiveAuthenticator implements Authenticator {
	/** The delimiter for constructing the string 
	 * representation of this object */ 
	public static final String DELIMITER = " or ";

	// *************************************************
	// Instance Members Region
	// *************************************************
	
	/** The child authenticators */
	private List<Authenticator> auths;

	/**
	 * Constructs a <code>DisjunctiveAuthenticator</code>
	 * from the underlying array of source authenticators.
	 * No null authenticators are added to the new object.
	 * @param auths The source authenticators 
	 */
	public DisjunctiveAuthenticator(Authenticator[] auths) {
		// A null array is rejected here, but null entries inside it are dropped later. An array of
		// only nulls therefore builds an authenticator that always denies.
		super();
		
		if (auths == null) 
			throw new NullArgumentException("auths");
		
		setAuths(auths);
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#authenticate
	 */
	public void authenticate(AuthenticatorParams params) throws Exception {	
		if (params == null) 
			throw new NullArgumentException("params");
		
		// Children are tried in list order, and the first child that returns without an exception
		// accepts. Children after it are never run. Each failure is discarded, so the final denial
		// does not say which child refused.
		for (Authenticator auth : getAuths()) {
			try {
				auth.authenticate(params);
				return;
			} catch (Exception ex) {
				continue;
			}
		}
		
		// Also reached when the list is empty.
		throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_DISJUNCTIVE_DENIED.getLogMessage());
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#toString
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		for (Authenticator auth : getAuths()) {
			buf.append(auth.toString());
			buf.append(DELIMITER);
		}
		
		// Strips the trailing delimiter, so children A and B give "A or B". An empty list gives
		// "".
		if (buf.length() > 0) 
			buf.setLength(buf.length() - DELIMITER.length());
		
		return buf.toString();
	}
	
	/**
	 * Sets the underlying auths.
	 * This method assumes that <code>auths</code> is not null
	 * @param auths The source authenticators 
	 */
	private void setAuths(Authenticator[] auths) {
		assert auths != null;
		
		this.auths = new ArrayList<Authenticator>();
		for (Authenticator auth : auths) {
			if (auth != null)
				this.auths.add(auth);	
		}
	}
	
	/**
	 * Returns the underlying auths.  This 
	 * method will never return null.
	 * @return the underlying auths.
	 */
	private List<Authenticator> getAuths() {
		assert auths != null;
		return auths;	
	}
	
}
