package com.telviro.integrationagent.config;

import java.util.Iterator;

/**
 * Represents a parsed config file.
 * 
 * XPath mapping:
 *     root -> config
 *     . -> custom config residing in nested XML tags
 *     . -> info about config file version
 */
public interface IAConfigFile
{
    /**
     * Describes the supported Endpoint Status Request HTTP Header(ESR) modes available to the Integration Agent.
     * <p>
     * Values of this type cannot be created.
     */
    public static enum ESRMode
    {
        /**
         * Conditionally sends ESR as a part of the heartbeat process.
         * <p>
         * ESR is sent if and only if the IA Service is listening for
         * connections and it received at least one connection
         * during the previous heartbeat interval. 
         */
        DIRECT,
        /**
         * Periodically sends ESR to Network Monitoring Service.
         * <p>
         * Regardless whether or not the IA Service has received
         * inbound connections in the previous heartbeat interval.
         */
        INDIRECT;
    }    

    public String getId();
    public String getWSUser();
    /**
     * A path to the password, not the password; the same holds for the other PasswordPath getters.
     */
    public String getWSPasswordPath();
    public String getWSCompany();
    public long getHeartbeatInterval();
    /**
     * Raw strings; IAConfig exposes the same server lists as URI iterators.
     */
    public Iterator<String> getPrimaryServerUrls();
    public Iterator<String> getSecondaryServerUrls();
    public int getPrimaryRetryAttempts();
    public long getRecoveryInterval();
    public long getApxmlExchangeInterval();
    public int getApxmlExchangeSize();
    /**
     * IP and password authentication are separate flags, each with its own data: getClientIPs and
     * getAccessPasswordPath.
     */
    public boolean isIPAuthEnabled();
    public Iterator<String> getClientIPs();
    public boolean isPasswordAuthEnabled();
    public String getAccessPasswordPath();
    /**
     * One of the two fixed ESRMode values; no other modes exist.
     */
    public ESRMode getESRMode();
    public long getRequestTimeout();
    /**
     * Admin, service and APClient endpoints are each split into SSL flag, host and port. IAConfig
     * returns each as a single URI.
     */
    public boolean getAdminSsl();
    public String getAdminHost();
    public int getAdminPort();
    public boolean getServiceSsl();
    public String getServiceHost();
    public int getServicePort();
    public String getAPClientHost();
    public boolean getAPClientSsl();
    public int getAPClientPort();
    public boolean getContactEnabled();
    public String getContactTo();
    public String getContactFrom();
    public String getContactSubject();
    /**
     * Host and port are separate here; IAConfig exposes them together as getSmtpUrl.
     */
    public String getSmtpHost();
    public int getSmtpPort();
    /**
     * Service configuration is given as a directory plus paths. IAConfig exposes parsed
     * ServiceConfig objects looked up by name and type.
     */
    public String getServiceConfigsDir();
    public Iterator<String> getServiceConfigPaths();

    /**
     * Returns the AudibleOut queue max size, after which the Outbound Apxml
     * Messages will be postponed.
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
     * Returns flag indicating whether proxy is enabled.
     * <p>
     * @see Optional URI root proxy
     * 
     * @return flag indicating whether proxy is enabled
     *         <a href=#isProxyEnabled>see above</a>.
     */
    public boolean isProxyEnabled();

    /**
     * Returns proxy host.
     * <p>
     * Returns empty String if proxy is not enabled.
     * 
     * @return proxy host.
     */
    public String getProxyHost();

    /**
     * Returns proxy port.
     * <p>
     * Returns <strong>0</strong> if proxy is not enabled.
     * 
     * @return proxy port.
     */
    public int getProxyPort();

    /**
     * Returns proxy username.
     * <p>
     * Returns empty String if proxy username is not defined in the config file
     * even if proxy is enabled.
     * 
     * @return proxy username.
     */
    public String getProxyUsername();

    /**
     * Returns proxy password path.
     * <p>
     * Returns empty String if proxy password is not defined in the config file
     * even if proxy is enabled.
     * 
     * @return Proxy password path.
     */
    public String getProxyPasswordPath();

    /**
     * Returns proxy NTLM domain.
     * <p>
     * Returns empty String if proxy NTLM domain is not defined in the config
     * file even if proxy is enabled.
     * 
     * @return Proxy NTLM Domain.
     */
    public String getProxyNtlmDomain();
}
