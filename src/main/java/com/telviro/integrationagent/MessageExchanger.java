/*
 * Contract for a periodic component that takes an agent id, credentials, interval, size, server
 * URL, proxy and configuration through setters, and exposes its outbound queue size.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.soap.WebServiceAuth;

import java.net.URI;

public interface MessageExchanger extends PeriodicComponent {

	void setAgentId(String agentId);

	void setWsAuth(WebServiceAuth wsAuth);

	void setExchangeInterval(long millis);

	void setSize(int size);

	void setWebServerUrl(URI url);
	
	long getOutboundQueueSize();
	
	ProxyConfig getProxyConfig();
	
	void setProxyConfig(ProxyConfig proxyConfig);
	
	ConfigurationManager getConfiguration();
	
	void setConfiguration(ConfigurationManager configuration);
}
