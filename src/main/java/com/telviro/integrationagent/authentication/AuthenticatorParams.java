package com.telviro.integrationagent.authentication;

/**
 * Parameters describing a request to IA.
 */
public interface AuthenticatorParams {
	/**
	 * Returns the password as specified in the 
	 * IA request.  If the request did not provide
	 * the password this method returns 
	 * <code>null</code>.
	 * @return the password as specified in the 
	 * IA request. 
	 */
	public String getPassword();

	/**
	 * Returns the IP address of the client host making 
	 * the request.  If the remote address cannot be determined
	 * this method returns <code>null</code>
	 * @return the IP address of the client host making 
	 * the request.
	 */
	public String getRequestorAddress();
}
