package com.telviro.integrationagent.authentication;

/**
 * An interface for validating a request to IA against some security policy.
 */
public interface Authenticator {
	/**
	 * Validate a request to IA against some 
	 * security policy.
	 * @param params	The parameters describing 
	 * 					the request 
	 * @throws Exception If the authentication fails
	 */
	public void authenticate(AuthenticatorParams params) throws Exception;
	
	/**
	 * Returns a description of this authenticator 
	 * and its settings.
	 * @return The description of this authenticator 
	 * and its settings.
	 */
	public String toString();
}
