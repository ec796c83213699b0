package com.telviro.integrationagent.authentication;

import com.telviro.integrationagent.exceptions.NullArgumentException;

/**
 * An authenticator that performs validation against 
 * a password.
 */
public class PasswordAuthenticator implements Authenticator {
	/** The prefix for representing the password in a string 
	 * representation */
	private static final String PASSWORD_PREFIX = "Password: ";
	
	/** What the string representation shows in place of the password */
	private static final String PASSWORD_MASK = "********";
	
	// *************************************************
	// Instance Members Region
	// *************************************************
	
	/** The password */
	private String password;

	/**
	 * Constructs a <code>PasswordAuthenticator</code> 
	 * with the underlying password.
	 * @param password	The password 
	 */
	public PasswordAuthenticator(String password) {
		super();
		
		// Only null is rejected, so an empty string is accepted as a password.
		if (password == null) 
			throw new NullArgumentException("password");
		
		setPassword(password);
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#authenticate
	 */
	public void authenticate(AuthenticatorParams params) throws Exception {	
		if (params == null) 
			throw new NullArgumentException("params");
		
		// A missing password gets its own message, separate from a wrong password.
		if (params.getPassword() == null) 
			throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_NO_PASSWORD.getLogMessage());
		
		// The match is exact and case-sensitive, using String.equals.
		if (!params.getPassword().equals(getPassword())) 
			throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_WRONG_PASSWORD.getLogMessage());
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#toString
	 */
	public String toString() {
		return (PASSWORD_PREFIX + PASSWORD_MASK);
	}
	
	/**
	 * Sets the underlying password.
	 * This method assumes that <code>password</code> is 
	 * not null
	 * @param password The password 
	 */
	private void setPassword(String password) {
		assert password != null;
		this.password = password;
	}
	
	/**
	 * Returns the underlying password.  This 
	 * method will never return null.
	 * @return the underlying password
	 */
	private String getPassword() {
		// Never null, because the constructor rejects null and the setter is private.
		return password;	
	}
	
}
