package com.telviro.integrationagent.authentication;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;

/**
 * A proxy authenticator.
 */
public class ProxyAuthenticator implements Authenticator {
	// *************************************************
	// Instance Members Region
	// *************************************************
	
	/** The underlying authenticator */
	private Authenticator auth;

	/**
	 * Sets the underlying auth.  Note that if the authenticator
	 * is null this method 
	 * will throw a <code>NullArgumentException</code>.  
	 * @param auth The authenticator 
	 */
	public void setAuth(Authenticator auth) {
		// May be called again at any time to replace the delegate.
		if (auth == null)
			throw new NullArgumentException("auth");
		
		this.auth = auth;
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#authenticate
	 */
	public void authenticate(AuthenticatorParams params) throws Exception {	
		// Params are not checked here; the delegate handles null. Until setAuth is called, this
		// throws UnsetEntityException.
		getAuth().authenticate(params);
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#toString
	 */
	public String toString() {
		// Shows the delegate's description. Like authenticate, it throws until setAuth has been
		// called.
		return getAuth().toString();
	}
	
	/**
	 * Returns the underlying auth.
	 * This method will never return null.
	 * @return the underlying auth.
	 */
	private Authenticator getAuth() {
		if (auth == null) 
			throw new UnsetEntityException("auth");
		
		return auth;	
	}
	
}
