package com.telviro.integrationagent.authentication;

/**
 * Parameters of one IA request, filled in by the caller. Either value may be
 * <code>null</code>.
 */
public class AuthenticatorParamsImpl implements AuthenticatorParams {

	private String password;

	private String requestorAddress;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRequestorAddress() {
		return requestorAddress;
	}

	public void setRequestorAddress(String requestorAddress) {
		this.requestorAddress = requestorAddress;
	}
}
