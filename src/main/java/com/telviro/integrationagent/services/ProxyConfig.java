/*
 * Holds one unchangeable set of proxy settings for outgoing web-service calls; the static factory
 * is the only way in, and it hands its arguments to the private constructor unchanged, so each
 * getter returns exactly what the caller supplied, null strings included.
 */
package com.telviro.integrationagent.services;

/**
 * The HTTP proxy settings of the agent's web-service calls.
 */
public class ProxyConfig {

	/**
	 * Taken from the factory's useProxy argument; host, port and credentials are stored whether or
	 * not it is set.
	 */
	private final boolean proxyEnabled;

	private final String host;

	private final int port;

	private final String username;

	private final String password;

	private final String ntlmDomain;

	private ProxyConfig(boolean proxyEnabled, String host, int port, String username,
			String password, String ntlmDomain) {
		this.proxyEnabled = proxyEnabled;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.ntlmDomain = ntlmDomain;
	}

	public static ProxyConfig makeProxyConfig(boolean useProxy, String host, int port,
			String username, String password, String ntlmDomain) {
		return new ProxyConfig(useProxy, host, port, username, password, ntlmDomain);
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getNtlmDomain() {
		return ntlmDomain;
	}
}
