package com.telviro.integrationagent.config;

import com.telviro.integrationagent.authentication.Authenticator;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.soap.WebServiceAuth;

import java.net.URI;
import java.util.Iterator;

/**
 * Interface to Integration Agent configuration data.  Updates to the
 * underlying configuration are not visible through this interface.
 */
public interface IAConfig
{
    // TODO: Document
    public String getId();
    /**
     * IAConfigFile keeps the matching web service user, password path and company as separate
     * strings.
     */
    public WebServiceAuth getWsAuth();
    public long getHeartbeatInterval();
    /**
     * Server URLs are exposed as URIs here; IAConfigFile returns the same lists as raw strings.
     */
    public Iterator<URI> getPrimaryServerUrls();
    public Iterator<URI> getSecondaryServerUrls();
    public int getPrimaryRetryAttempts();
    public long getRecoveryInterval();
    public long getApxmlExchangeInterval();
    public int getApxmlExchangeSize();
    /**
     * IAConfigFile exposes client authentication as separate IP and password flags plus client IPs
     * and an access password path.
     */
    public Authenticator getClientAuthenticator();
    /**
     * This is the password itself; IAConfigFile exposes only a path to it.
     */
    public String getAccessPassword();
    /**
     * Only DIRECT and INDIRECT exist; see IAConfigFile.ESRMode for when each sends the header.
     */
    public IAConfigFile.ESRMode getESRMode();
    public long getRequestTimeout();
    /**
     * IAConfigFile gives each of these endpoints as separate SSL flag, host and port values.
     */
    public URI getAdminUrl();
    public URI getServiceUrl();
    public URI getAPClientUrl();
    public boolean getContactEnabled();
    public String getContactTo();
    public String getContactFrom();
    public String getContactSubject();
    public URI getSmtpUrl();
    /**
     * These are ServiceConfig objects, while IAConfigFile only lists a directory and config paths.
     */
    public Iterator<ServiceConfig> getServiceConfigs();

    /**
     * Returns the service configuration associated with the specified domain and name.
     * 
     * @param domain Domain
     * @param name Name
     * 
     * @return Return the <code>ServiceConfig</code>.
     * 
     * @throws ServiceNotFoundException Thrown when a <code>ServiceConfig</code>
     * having the specified domain and name is not found.
     */
    public ServiceConfig getServiceConfig(String domain, String name)
            throws ServiceNotFoundException;

    /**
     * Returns the location of the service configuration file.
     * 
     * @return Configuration Directory.
     */
    public URI getLocation();

    /**
     * Returns the AduibleOut queue max size, after which the Outbound ApxmlMessages
     * will be postponed.
     * <p>
     * 
     * @return Queue threshold.
     */
    public long getOutboundQueueThreshold();

    /**
     * Returns the frequency for polling for non-queueing devices.
     * <p>
     * Used for monitoring of non device queue messages, e.g. Voice according to
     * the <code>VoiceTimeout</code>.
     * <p>
     * 
     * A result of <strong>0</strong> indicates that outbound queue polling is
     * disabled. 
     * 
     * @return Outbound Queue Polling Interval.
     */
    public int getOutboundQueuePollingInterval();

    /**
     * Returns the proxy configuration.
     * <p>
     * Proxy URI is always available and possibly null.<br>
     * Username is available only for Authenticated proxy configurations.
     * <p>
     * @see URI root#proxy
     * @see URI root#proxy#proxy-URI
     * @see URI root#proxy#username
     * 
     * @return if no proxy information was provided the method will return
     *         <code>ProxyConfig</code> with <code>NULL</code> Proxy URI.
     *         
     * @see ProxyConfig
     */
    public ProxyConfig getProxyConfig();
}
