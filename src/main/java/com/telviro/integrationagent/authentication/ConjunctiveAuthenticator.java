package com.telviro.integrationagent.authentication;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.util.ArrayList;
import java.util.List;

/**
 * An authenticator that performs a conjunction 
 * of its child authenticators. 
 */
public class ConjunctiveAuthenticator implements Authenticator {
	/** The delimiter for constructing the string 
	 * representation of this object */ 
	public static final String DELIMITER = " and ";

	// *************************************************
	// Instance Members Region
	// *************************************************
	
	/** The child authenticators */
	private List<Authenticator> auths;

	/**
	 * Constructs a <code>ConjunctiveAuthenticator</code>
	 * from the underlying array of source authenticators.
	 * No null authenticators are added to the new object.
	 * @param auths The source authenticators 
	 */
	public ConjunctiveAuthenticator(Authenticator[] auths) {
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
		
		// Children run in list order. The first child that throws ends the loop: its exception
		// reaches the caller unchanged, and later children are never run.
		for (Authenticator auth : getAuths()) {
			try {
				auth.authenticate(params);
			} catch (Exception ex) {
				throw ex;
			}
		}
		
		// An empty collection of child authenticators 
		// denies the conjunction
		if (getAuths().size() > 0) return;
		
		throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_CONJUNCTIVE_DENIED.getLogMessage());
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
		
		// Strips the trailing delimiter, so children A and B give "A and B". An empty list gives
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
		
		// The array is copied into a new list, so later changes to the caller's array do not
		// affect this object.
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
