package com.telviro.integrationagent;

import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.soap.WebServiceAuth;

import java.net.URI;
import java.util.Iterator;

/**
 * Every setter rejects null. setAgentStatus also accepts only AGENT_STATUS_STARTED,
 * AGENT_STATUS_SUSPENDED or AGENT_STATUS_STOPPED.
 */
public interface HeartbeatManager extends PeriodicComponent {

    /**
     * Set the configuration file
     * 
     * @param configuration Reference for ConfigurationManager
     * @throws NullArgumentException if {@code configuration}
     * is null.
     */
    void setConfiguration(ConfigurationManager configuration);

    /**
     * Get the configuration file
     * 
     * @return ConfigurationManager containing the configuration file
     */
    ConfigurationManager getConfiguration();

    /**
     * Set the proxy configurations
     *
     * @param config Reference for proxy configuration settings
     * @throws NullArgumentException if {@code config}
     * is null.
     */
    void setProxyConfig(ProxyConfig config);

    /**
     * Get the proxy configuration info
     * 
     * @return ProxyConfig containing proxy configuration
     */
    ProxyConfig getProxyConfig();

    /**
     * Set the agent ID to use for heartbeat requests
     *
     * @param agentId Agent ID to use in heartbeats
     * @throws  NullArgumentException if {@code agentId}
     * is null.
     */
    void setAgentId(String agentId);

    /**
     * Set authentication info for web service requests
     *
     * @param auth Authentication info to use for web service calls
     * @throws NullArgumentException if {@code auth}
     * is null.
     */
    void setWsAuth(WebServiceAuth auth);

    /**
     * Change the status to use in subsequent heartbeats
     *
     * @param status New status to be posted in next heartbeat
     * @throws NullArgumentException if {@code status}
     * is null.
     * @throws IllegalArgumentException if {@code status}
     * is not one of AGENT_STATUS_STARTED, AGENT_STATUS_SUSPENDED, or
     * AGENT_STATUS_STOPPED.
     */
    void setAgentStatus(String status);

    /**
     * Set the TelviRo server base URL
     *
     * @param baseUrl Base URL of the TelviRo server
     * @throws NullArgumentException if {@code baseUrl}
     * is null.
     */
    void setBaseUrl(URI baseUrl);

    /**
     * Set the service proxies installed locally
     *
     * @param proxies Collection of installed service proxies
     * @throws NullArgumentException if {@code proxies}
     * is null.
     */
    void setProxies(Iterator<ServiceProxy> proxies);

    /**
     * Set the interval at which to send heartbeats (in seconds)
     *
     * @param heartbeatInterval Heartbeat interval in seconds
     * @throws IllegalArgumentException if {@code heartbeatInterval}
     * is not > 0.
     */
    void setHeartbeatInterval(long heartbeatInterval);

    /** 
     * Set the base URLs for primary servers
     * 
     * @param primaryServerUrls Collection of primary server URLs
     * @throws NullArgumentException if {@code primaryServerUrls}
     * is null.
     * @throws IllegalArgumentException if {@code primaryServerUrls}
     * is empty
     */
    void setPrimaryServerUrls(Iterator<URI> primaryServerUrls);

    /** 
     * Set the base URLs for secondary servers
     * 
     * @param secondaryServerUrls Collection of secondary server URLs
     * @throws NullArgumentException if {@code secondaryServerUrls}
     * is null.
     */
    void setSecondaryServerUrls(Iterator<URI> secondaryServerUrls);

    /**
     * Set the number of times to re-send the heartbeat to primary servers
     * before switching to secondary servers
     * 
     * @param retryAttempts Number of times to re-send the heartbeat to the primary servers
     * @throws IllegalArgumentException if {@code retryAttempts}
     * is not >= 0.
     */
    void setPrimaryRetryAttempts(int retryAttempts);

    /**
     * Set the time between failure recovery attempts for the primary servers
     * 
     * @param recoveryInterval Time in seconds between tries to connect to and switch from secondary to primary server
     * @throws IllegalArgumentException if {@code recoveryInterval}
     * is not >= 0.
     */
    void setRecoveryInterval(long recoveryInterval);

    /**
     * Set the access for the HTTP connection
     * 
     * @param password Password for TelviRo
     * @throws NullArgumentException if {@code password}
     * is null.
     */
    void setAccessPassword(String password);

    /**
     * Set the access for the HTTP connection
     * 
     * @param allowsDirectESR Whether or not the server should assume the caller's IP address based on the request header or the actual packet data
     */
    void setAllowsDirectESR(boolean allowsDirectESR);

    /**
     * Force the HeartbeatManager to re-send its current status (general
     * or detailed), regardless of the heartbeat interval
     * 
     * @param detailed indicates whether or not to post a detailed status
     */
    void forceHeartbeat(boolean detailed);

    /**
     * Display statistics on the primary/secondary servers
     * 
     * @return Heartbeat statistics iterator for all known servers
     */
    Iterator<HeartbeatStats> getHeartbeatStats();
}
