package com.telviro.integrationagent.config;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.authentication.Authenticator;
import com.telviro.integrationagent.authentication.ConjunctiveAuthenticator;
import com.telviro.integrationagent.authentication.DisjunctiveAuthenticator;
import com.telviro.integrationagent.authentication.IPv4Authenticator;
import com.telviro.integrationagent.authentication.PasswordAuthenticator;
import com.telviro.integrationagent.config.xml.ServiceConfigFileImpl;
import com.telviro.integrationagent.exceptions.DuplicateServerException;
import com.telviro.integrationagent.exceptions.DuplicateServiceException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.PathException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.security.EncryptionUtils;
import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.soap.WebServiceAuth;
import com.telviro.integrationagent.soap.WebServiceAuthImpl;
import com.telviro.integrationagent.util.FileUtils;
import com.telviro.integrationagent.util.NetUtils;
import com.telviro.integrationagent.util.UrlUtils;

import java.io.File;
import java.io.FileReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is a wrapper around the configuration file.
 */
public class IAConfigImpl
        extends IntegrationAgentObject
        implements IAConfig {

    /**
     * Name of the subdirectory, under the service configuration directory, whose *.xml files are
     * loaded without being listed in the configuration file.
     */
    private static final String AUTOLOADED_SERVICE_CONFIGS_DIR = "autoloaded";

    private IAConfigFile file;
    private String id;
    private ProxyConfig proxyConfig;

    private WebServiceAuth wsAuth;
    private Set<URI> primaryServerUrls;
    private Set<URI> secondaryServerUrls;
    private Authenticator clientAuthenticator;
    private String accessPassword;
    private URI adminUrl;
    private URI serviceUrl;
    private URI apclientUrl;
    private URI smtpUrl;
    private Collection<ServiceConfig> serviceConfigs;
    private URI location;

    /**
     * Create an IAConfig wrapper around the specified configuration file.
     *
     * @param file     the configuration file
     * @param baseDir  the directory to which relative paths in the configuration file should be rebased
     * @param location the location of the configuration
     * @throws NullArgumentException     if any argument is null
     * @throws IllegalArgumentException  if baseDir is not a directory
     * @throws UnknownHostException      if the computer name is not known
     * @throws URISyntaxException        if a URI could not be created
     * @throws PathException             if a path cannot be resolved
     */

    public IAConfigImpl(IAConfigFile file, File baseDir, URI location)
            throws UnknownHostException, URISyntaxException, PathException {

        if (file == null)
            throw new NullArgumentException("file");
        if (baseDir == null)
            throw new NullArgumentException("baseDir");
        if (!baseDir.isDirectory())
            throw new IllegalArgumentException(LogMessages.BAD_BASE_DIR.getLogMessage(baseDir.getAbsolutePath()));
        if (location == null)
            throw new NullArgumentException("location");

        // The private initializers assert that baseDir is absolute, so it is made absolute before
        // any of them runs.
        baseDir = baseDir.getAbsoluteFile();
        // Must run first: setId, setServiceUrl, setAccessPassword, setClientAuthenticator and
        // parseServiceConfig all read values through getFile().
        setFile(file);
        setId(file.getId());
        setProxyConfig(file.isProxyEnabled(), file.getProxyHost(), file.getProxyPort(), file.getProxyUsername(),
                       file.getProxyPasswordPath(), file.getProxyNtlmDomain(), baseDir);
        setWsAuth(file.getWSUser(), file.getWSPasswordPath(), file.getWSCompany(), baseDir);
        setPrimaryServerUrls(file.getPrimaryServerUrls());
        setSecondaryServerUrls(file.getSecondaryServerUrls());
        setAdminUrl(file.getAdminSsl(), file.getAdminHost(), file.getAdminPort());
        setServiceUrl(file.getServiceSsl(), file.getServiceHost(), file.getServicePort());
        setAPClientUrl(file.getAPClientSsl(), file.getAPClientHost(), file.getAPClientPort());
        setSmtpUrl(file.getSmtpHost(), file.getSmtpPort());
        // The access password must be set before setClientAuthenticator, which hands
        // getAccessPassword() to the PasswordAuthenticator.
        setAccessPassword(file.getAccessPasswordPath(), baseDir);
        setClientAuthenticator();
        // Parsing each service configuration reads getRequestTimeout() from the file. A missing
        // service configuration directory throws PathException here and aborts construction.
        setServiceConfigs(baseDir, file.getServiceConfigsDir(), file.getServiceConfigPaths());
        setLocation(location);
    }

    /**
     * @inheritDoc
     */

    public String getId() {
        return id;
    }

    /**
     * @inheritDoc
     */

    public WebServiceAuth getWsAuth() {
        return wsAuth;
    }

    /**
     * @inheritDoc
     */

    public long getHeartbeatInterval() {
        return getFile().getHeartbeatInterval();
    }

    /**
     * @inheritDoc
     */

    public Iterator<URI> getPrimaryServerUrls() {
        // The set is unmodifiable, so remove() on this iterator throws
        // UnsupportedOperationException. It is a HashSet, so the iteration order is not the order
        // in the file.
        return primaryServerUrls.iterator();
    }

    /**
     * @inheritDoc
     */

    public Iterator<URI> getSecondaryServerUrls() {
        return secondaryServerUrls.iterator();
    }

    /**
     * @inheritDoc
     */

    public int getPrimaryRetryAttempts() {
        return getFile().getPrimaryRetryAttempts();
    }

    /**
     * @inheritDoc
     */

    public long getRecoveryInterval() {
        return getFile().getRecoveryInterval();
    }

    /**
     * @inheritDoc
     */

    public long getApxmlExchangeInterval() {
        return getFile().getApxmlExchangeInterval();
    }

    /**
     * @inheritDoc
     */

    public int getApxmlExchangeSize() {
        return getFile().getApxmlExchangeSize();
    }

    /**
     * @inheritDoc
     */
    public Authenticator getClientAuthenticator() {
        return clientAuthenticator;
    }

    /**
     * @inheritDoc
     */

    public String getAccessPassword() {
        return accessPassword;
    }

    /**
     * @inheritDoc
     */

    public IAConfigFile.ESRMode getESRMode() {
        return getFile().getESRMode();
    }

    /**
     * @inheritDoc
     */

    public long getRequestTimeout() {
        return getFile().getRequestTimeout();
    }

    /**
     * @inheritDoc
     */

    public URI getAdminUrl() {
        return adminUrl;
    }

    /**
     * @inheritDoc
     */

    public URI getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @inheritDoc
     */

    public URI getAPClientUrl() {
        return apclientUrl;
    }

    /**
     * @inheritDoc
     */

    public boolean getContactEnabled() {
        return getFile().getContactEnabled();
    }

    /**
     * @inheritDoc
     */

    public String getContactTo() {
        return getFile().getContactTo();
    }

    /**
     * @inheritDoc
     */

    public String getContactFrom() {
        return getFile().getContactFrom();
    }

    /**
     * @inheritDoc
     */

    public String getContactSubject() {
        return getFile().getContactSubject();
    }

    /**
     * @inheritDoc
     */

    public URI getSmtpUrl() {
        return smtpUrl;
    }

    /**
     * @inheritDoc
     */

    public Iterator<ServiceConfig> getServiceConfigs() {
        return serviceConfigs.iterator();
    }

    /**
     * @inheritDoc
     */
    public ServiceConfig getServiceConfig(String domain, String name) throws ServiceNotFoundException {
        // Linear search over the parsed configurations; both the domain and the name must match
        // exactly.
        Iterator<ServiceConfig> iter = getServiceConfigs();
        while (iter.hasNext()) {
            ServiceConfig config = iter.next();
            if (config.getDomain().equals(domain) && config.getName().equals(name))
                return config;
        }
        // Reached when there are no configurations or none matches, including when domain or name
        // is null.
        throw new ServiceNotFoundException(domain, name);
    }

    /**
     * @inheritDoc
     */

    public URI getLocation() {
        return location;
    }

    /**
     * Return the wrapped configuration file.
     */

    private IAConfigFile getFile() {
        return file;
    }

    /**
     * Initialize the configuration file.
     *
     * @param file     an IAConfigFile
     */

    private void setFile(IAConfigFile file) {
        assert file != null;
        this.file = file;
    }

    /**
     * Initialize the agent ID.
     * If the id from the file is not empty, it is used.
     * Otherwise, the id is constructed from the computer's name, IP address, and the
     * service gateway port number.
     *
     * @param id the id from the configuration file
     * @throws UnknownHostException if the computer's name and IP address cannot be obtained
     */

    private void setId(String id)
            throws UnknownHostException {

        assert id != null;
        // The file is expected to supply a trimmed id, with an empty string meaning "not set".
        assert id.trim().length() == id.length();

        if (id.length() == 0)
            id = NetUtils.getComputerName() + '/' +
                 NetUtils.getComputerIP() + ':' +
                 getFile().getServicePort();

        this.id = id;
    }

    /**
     * Initialize the Web Service user authentication.
     *
     * @param wsUser         the TelviRo username used for authentication to Web Services API methods
     * @param wsPasswordPath the path of the encrypted file containing the TelviRo password used for authentication to
     *                       Web Services API methods
     * @param wsCompany      the TelviRo company to which wsUser belongs
     * @param baseDir        a directory to which relative paths will be rebased
     */

    private void setWsAuth(String wsUser, String wsPasswordPath, String wsCompany, File baseDir) {

        assert wsUser != null;
        assert wsPasswordPath != null;
        assert wsCompany != null;
        assert baseDir != null;
        assert baseDir.isAbsolute();
        assert baseDir.isDirectory();

        // If decryption fails, the agent keeps running with an empty Web Services password instead
        // of failing to start.
        String wsPassword = "";
        try {
            wsPassword = decryptFile(wsPasswordPath, baseDir);
        } catch (Exception ex) {
            // there's really no recovery from this so we'll just continue...
            getLogger().warn(LogMessages.DECRYPT_WS_PASSWORD_FAILURE.getLogMessage(wsPasswordPath), ex);
        }
        this.wsAuth = new WebServiceAuthImpl(wsUser, wsPassword, wsCompany);
    }

    /**
     * Initialize the primary TelviRo Server URLs to which the APClient
     * connects.
     *
     * @param iter an iterator on a collection of URLs
     */

    private void setPrimaryServerUrls(Iterator<String> iter) {

        assert iter != null;

        getLogger().info(LogMessages.PARSING_SERVER_URLS_BEGIN.getLogMessage());
        // An empty iterator leaves an empty set; a URL that fails to parse or is a duplicate is
        // logged and left out, and the rest are still processed.
        primaryServerUrls = new HashSet<URI>();

        setServerUrl(iter, primaryServerUrls);

        // Wrapped after filling so that callers of getPrimaryServerUrls cannot change the set.
        primaryServerUrls = Collections.unmodifiableSet(primaryServerUrls);
        getLogger().info(LogMessages.PARSING_SERVER_URLS_END.getLogMessage());
    }

    /**
     * Initialize the secondary TelviRo Server URLs to which the APClient
     * connects.
     *
     * @param iter an iterator on a collection of URLs
     */

    private void setSecondaryServerUrls(Iterator<String> iter) {

        assert iter != null;

        getLogger().info(LogMessages.PARSING_SERVER_URLS_BEGIN.getLogMessage());
        // Kept in a set separate from the primary one, so the same URL can appear in both lists.
        secondaryServerUrls = new HashSet<URI>();

        setServerUrl(iter, secondaryServerUrls);

        secondaryServerUrls = Collections.unmodifiableSet(secondaryServerUrls);
        getLogger().info(LogMessages.PARSING_SERVER_URLS_END.getLogMessage());
    }

    /**
     * Initialize either the primary or secondary TelviRo Server URLs to which the APClient
     * connects.
     *
     * @param iter an iterator on a collection of URLs
     * @param serverUrls the URLs to initialize
     */

    private void setServerUrl(Iterator<String> iter, Set<URI> serverUrls) {
        // Each URL is handled on its own; one bad entry does not stop the others or fail the
        // constructor.
        while (iter.hasNext()) {
            String url = iter.next();

            getLogger().info(LogMessages.PARSING_SERVER_URL.getLogMessage(url));
            try {
                processServerUrl(url, serverUrls);
                getLogger().info(LogMessages.PARSING_SERVER_URL_SUCCESS.getLogMessage(url));
            } catch (Exception ex) {
                getLogger().error(LogMessages.PARSING_SERVER_URL_FAILURE.getLogMessage(url), ex);
            }

        }
    }

    /**
     * Process a server URL by normalizing it and verifying that it is not already in the set.
     *
     * @param urlString the server URL
     * @param serverUrls the URLs to initialize
     * @throws Exception if an error occurred
     */

    private void processServerUrl(String urlString, Set<URI> serverUrls) throws Exception {

        assert urlString != null;
        assert urlString.trim().length() == urlString.length();
        assert urlString.length() > 0;
        assert serverUrls != null;

        // A string that is not a valid URI throws URISyntaxException here, and setServerUrl logs
        // it and skips it.
        URI url = new URI(urlString);

        // URL is not allowed to contain a query or a fragment
        UrlUtils.validateQuery(url, UrlUtils.Requirement.DISALLOWED);
        UrlUtils.validateFragment(url, UrlUtils.Requirement.DISALLOWED);

        // The duplicate check runs on the normalized form, so two spellings that normalize to the
        // same URI count as duplicates and only the first is kept.
        url = UrlUtils.normalize(url, false);
        if (serverUrls.contains(url))
            throw new DuplicateServerException(url);

        serverUrls.add(url);
    }

    /**
     * Initializes the accessPassword field.
     *
     * @param path the path of the encrypted file containing the access password
     * @param baseDir a directory to which relative paths will be rebased
     * @throws RuntimeException if the file could not be decrypted into the accessPassword field.
     */

    private void setAccessPassword(String path, File baseDir) {

        assert baseDir != null;
        assert baseDir.isAbsolute();
        assert baseDir.isDirectory();

        assert path != null;
        try {
            // When password authentication is disabled, the password file is never read and the
            // password is "".
            accessPassword = (getFile().isPasswordAuthEnabled()) ? decryptFile(path, baseDir) : "";
        } catch (Exception ex) {
            // Unlike the Web Services and proxy passwords, a failure here aborts construction,
            // because the password is needed to authenticate clients.
            throw new RuntimeException(LogMessages.DECRYPT_ACCESS_PASSWORD_FAILURE.getLogMessage(path), ex);
        }
    }

    /**
     * Sets the client authenticator.
     * If there are errors while parsing client IPs, they are logged and ignored.
     */

    private void setClientAuthenticator() {

        getLogger().info(LogMessages.PARSING_CLIENT_IPS_BEGIN.getLogMessage());
        List<Authenticator> auths = new ArrayList<Authenticator>();
        List<Authenticator> ipAuths = new ArrayList<Authenticator>();

        // Client IPs are parsed and logged even when IP authentication is disabled; in that case
        // the result is discarded.
        Iterator<String> iter = getFile().getClientIPs();
        while (iter.hasNext()) {
            String ip = iter.next();

            getLogger().info(LogMessages.PARSING_CLIENT_IP.getLogMessage(ip));
            try {
                processClientIP(ip, ipAuths);
                getLogger().info(LogMessages.PARSING_CLIENT_IP_SUCCESS.getLogMessage(ip));
            } catch (Exception ex) {
                getLogger().error(LogMessages.PARSING_CLIENT_IP_FAILURE.getLogMessage(ip), ex);
            }
        }

        // With IP authentication enabled, a client passes this check if it matches any one listed
        // IP. Entries that failed to parse are not in the list.
        if (getFile().isIPAuthEnabled()) {
            getLogger().info(LogMessages.PARSING_CLIENT_IPS_DISJUNCTION.getLogMessage());
            auths.add(new DisjunctiveAuthenticator(ipAuths.toArray(new Authenticator[0])));
        } else {
            getLogger().info(LogMessages.PARSING_CLIENT_IPS_DISABLED.getLogMessage());
            // With IP authentication disabled, a wildcard pattern stands in for the IP check.
            auths.add(new IPv4Authenticator("*.*.*.*"));
        }

        getLogger().info(LogMessages.PARSING_CLIENT_IPS_END.getLogMessage());

        // The password check is only added when enabled, so with it disabled the IP check alone
        // decides.
        if (getFile().isPasswordAuthEnabled()) {
            getLogger().info(LogMessages.PASSWORD_AUTHENTICATION_ENABLED.getLogMessage());
            auths.add(new PasswordAuthenticator(getAccessPassword()));
        } else {
            getLogger().info(LogMessages.PASSWORD_AUTHENTICATION_DISABLED.getLogMessage());
        }

        // Every authenticator in the list must pass, so with both checks enabled a client needs a
        // listed IP and the access password.
        clientAuthenticator = new ConjunctiveAuthenticator(auths.toArray(new Authenticator[0]));
    }

    /**
     * Process the specified client IP address.
     * It is added to the supplied list of authenticators.
     *
     * @param ip the client IP
     * @param auths the list to which the IP's authenticator is added
     */

    private void processClientIP(String ip, List<Authenticator> auths) {

        assert ip != null;
        assert ip.trim().length() == ip.length();
        assert ip.length() > 0;
        assert auths != null;

        auths.add(new IPv4Authenticator(ip));
    }

    /**
     * Initialize the adminUrl field.
     *
     * @param ssl if true, the URL scheme is https:
     * @param host the host name or IP address to use in the URL
     * @param port the port number to use in the URL
     * @throws URISyntaxException if a URISyntaxException occurred
     */

    private void setAdminUrl(boolean ssl, String host, int port)
            throws URISyntaxException {

        assert host != null;
        assert host.length() > 0;
        assert port >= 0 && port <= 65535;

        adminUrl = new URI(ssl ? "https" : "http", null, host, port, null, null, null);
    }

    /**
     * Initialize the serviceUrl field.
     *
     * @param ssl if true, the URL scheme is https:
     * @param host the host name or IP address to use in the URL
     * @param port the port number to use in the URL
     * @throws URISyntaxException if a URISyntaxException occurred
     * @throws UnknownHostException if the localhost name is not known
     */

    private void setServiceUrl(boolean ssl, String host, int port)
            throws URISyntaxException, UnknownHostException {

        assert port >= 0 && port <= 65535;

        // Only an empty host, the 127. prefix or the name "localhost" (any case) trigger the
        // replacement; any other host is used as given.
        if (host == null || host.length() == 0)
            host = getNonLocalIPAddress();
        else if (host.startsWith("127.") || host.equalsIgnoreCase("localhost")) {
            // the IP address is a local address, so a non-local one is used instead
            host = getNonLocalIPAddress();
            // The host has already been replaced at this point, so the warning carries the
            // substituted address.
            getLogger().warn(LogMessages.SERVICE_GATEWAY_BAD_PARAMETER.getLogMessage(host));
        }

        serviceUrl = new URI(ssl ? "https" : "http", null, host, port, null, null, null);
    }

    /**
     * Returns a non-local IP address of this computer, falling back to the computer's IP address.
     *
     * @return String
     * @throws UnknownHostException if the localhost name is not known
     */

    private String getNonLocalIPAddress() throws UnknownHostException {

        String host;
        try {
            // A SocketException or a null result both fall back to the computer's IP, which may
            // itself be a local address.
            host = NetUtils.getNonLocalIP();
        } catch (SocketException e) {
            host = null;
        }
        if (host == null)
            host = NetUtils.getComputerIP();

        return host;
    }

    /**
     * Initialize the apclientUrl field.
     *
     * @param ssl if true, the URL scheme is https:
     * @param host the host name or IP address to use in the URL
     * @param port the port number to use in the URL
     * @throws URISyntaxException if a URISyntaxException occurred
     */

    private void setAPClientUrl(boolean ssl, String host, int port)
            throws URISyntaxException {

        assert host != null;
        assert host.length() > 0;
        assert port >= 0 && port <= 65535;

        apclientUrl = new URI(ssl ? "https" : "http", null, host, port, "/agent", null, null);
    }

    /**
     * Initialize the smtpUrl field.
     *
     * @param host the host name or IP address to use in the URL
     * @param port the port number to use in the URL
     * @throws URISyntaxException if a URISyntaxException occurred
     */

    private void setSmtpUrl(String host, int port)
            throws URISyntaxException {

        assert host != null;
        assert host.length() > 0;
        assert port >= 0 && port <= 65535;

        smtpUrl = new URI("smtp", null, host, port, null, null, null);
    }

    /**
     * Parses the specified and autoloaded service configuration files in the specified directory.
     *
     * @param baseDir    a directory to which relative paths will be rebased
     * @param dir        the service configuration directory
     * @param iter       an iterator on a collection of service configuration paths
     * @throws PathException         if the configuration directory cannot be resolved
     */

    private void setServiceConfigs(File baseDir, String dir, Iterator<String> iter)
            throws PathException {

        assert baseDir != null;
        assert baseDir.isAbsolute();
        assert baseDir.isDirectory();

        assert dir != null;
        assert dir.length() > 0;

        assert iter != null;

        // Keyed by service id. Whichever file with a given id is stored first wins and later files
        // with that id are rejected.
        HashMap<String, ServiceConfig> serviceConfigsMap = new HashMap<String, ServiceConfig>();

        // the specified service configuration files must contain unique service IDs
        parseSpecifiedServiceConfigs(baseDir, dir, iter, serviceConfigsMap);

        // the autoloaded service configuration files can contain the same service ID (in which case they
        // are ignored)
        parseAutoloadedServiceConfigs(baseDir, dir, serviceConfigsMap);

        // HashMap values are exposed read-only and in no defined order.
        serviceConfigs = Collections.unmodifiableCollection(serviceConfigsMap.values());
        getLogger().info(LogMessages.PARSING_SERVICE_CONFIGS_END.getLogMessage(dir));
    }

    /**
     * Parses the specified service configuration files in the specified directory.
     *
     * @param baseDir            a directory to which relative paths will be rebased
     * @param dir                the service configuration directory
     * @param iter               an iterator on a collection of service configuration paths
     * @param serviceConfigsMap  the map in which each parsed service configuration is stored
     * @throws PathException             if the configuration directory cannot be resolved
     */

    private void parseSpecifiedServiceConfigs(File baseDir, String dir, Iterator<String> iter,
                                              HashMap<String, ServiceConfig> serviceConfigsMap)
            throws PathException {

        assert baseDir != null;
        assert baseDir.isAbsolute();
        assert baseDir.isDirectory();

        assert dir != null;
        assert dir.length() > 0;

        assert iter != null;

        assert serviceConfigsMap != null;

        getLogger().info(LogMessages.PARSING_SERVICE_CONFIGS_BEGIN.getLogMessage(dir));

        // Resolved once, outside the loop: a missing directory throws PathException to the caller,
        // while a bad individual file is only logged.
        File configsDir = FileUtils.resolve(dir, baseDir, FileUtils.ExistenceType.DIRECTORY);

        while (iter.hasNext()) {
            String path = iter.next();

            getLogger().info(LogMessages.PARSING_SERVICE_CONFIG_PATH.getLogMessage(path));
            try {
                // A duplicate id among listed files is logged as an error and the later file is
                // dropped; parsing continues with the next path.
                processServiceConfig(path, configsDir, serviceConfigsMap);
                getLogger().info(LogMessages.PARSING_SERVICE_CONFIG_SUCCESS.getLogMessage(path));
            } catch (Exception ex) {
                getLogger().error(LogMessages.PARSING_SERVICE_CONFIG_FAILURE.getLogMessage(path), ex);
            }
        }
        getLogger().info(LogMessages.PARSING_SERVICE_CONFIGS_END.getLogMessage(dir));
    }

    /**
     * Parses the autoloaded service configuration files in the specified directory.
     *
     * @param baseDir            a directory to which relative paths will be rebased
     * @param dir                the service configuration directory
     * @param serviceConfigsMap  the map in which each parsed service configuration is stored
     * @throws PathException             if the configuration directory cannot be resolved
     */

    private void parseAutoloadedServiceConfigs(File baseDir, String dir, HashMap<String, ServiceConfig> serviceConfigsMap)
            throws PathException {

        assert baseDir != null;
        assert baseDir.isAbsolute();
        assert baseDir.isDirectory();

        assert dir != null;
        assert dir.length() > 0;

        assert serviceConfigsMap != null;

        getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIGS_BEGIN.getLogMessage(dir + File.separator + AUTOLOADED_SERVICE_CONFIGS_DIR));

        // The configs directory is the autoloaded directory's parent.
        File configsDir = FileUtils.resolve(dir, baseDir, FileUtils.ExistenceType.DIRECTORY);

        // IGNORE means an absent autoloaded directory is not an error; the isDirectory check below
        // then skips the pass.
        File autoloadedConfigsDir = FileUtils.resolve(AUTOLOADED_SERVICE_CONFIGS_DIR, configsDir, FileUtils.ExistenceType.IGNORE);

        if (autoloadedConfigsDir.isDirectory()) {
            // Only files ending in .xml are picked up.
            for (File file : FileUtils.list(autoloadedConfigsDir.getPath() + File.separator + "*.xml")) {
                getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIG_PATH.getLogMessage(file.getName()));
                try {
                    // The bare file name is resolved against the autoloaded directory, not the
                    // parent configuration directory.
                    processServiceConfig(file.getName(), autoloadedConfigsDir, serviceConfigsMap);
                    getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIG_SUCCESS.getLogMessage(file.getName()));
                } catch (DuplicateServiceException ex) {
                    // we ignore autoloaded service configurations with the same IDs
                    getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIG_DUPLICATE.getLogMessage(file.getName(), ex.getDomain(), ex.getName()));
                } catch (Exception ex) {
                    getLogger().error(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIG_FAILURE.getLogMessage(file.getName()), ex);
                }
            }
        } else {
            getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIGS_IGNORE.getLogMessage(autoloadedConfigsDir));
        }
        getLogger().info(LogMessages.PARSING_AUTOLOADED_SERVICE_CONFIGS_END.getLogMessage(dir + File.separator + AUTOLOADED_SERVICE_CONFIGS_DIR));
    }

    /**
     * Initialize the location field.
     *
     * @param location the location of the configuration
     */

    private void setLocation(URI location) {
        assert location != null;
        this.location = location;
    }

    /**
     * Processes the service configuration file specified by path and relative to configDir, adding it to
     * serviceConfigsMap.
     *
     * @param path               the service configuration path
     * @param configsDir         the directory containing the service configuration paths
     * @param serviceConfigsMap  the map in which each parsed service configuration is stored
     * @throws Exception if the service configuration could not be resolved, parsed or is a duplicate
     */

    private void processServiceConfig(String path, File configsDir, HashMap<String, ServiceConfig> serviceConfigsMap)
            throws Exception {

        assert path != null;
        assert path.length() > 0;
        assert configsDir != null;
        assert configsDir.isAbsolute();
        assert configsDir.isDirectory();
        assert serviceConfigsMap != null;

        // Throws if the path does not resolve to an existing file, which the caller logs as a
        // failure for that path.
        File file = FileUtils.resolve(path, configsDir, FileUtils.ExistenceType.FILE);
        getLogger().info(LogMessages.PARSING_SERVICE_CONFIG_RESOLVED.getLogMessage(path, file.getPath()));

        ServiceConfig serviceConfig = parseServiceConfig(file);
        // Checked before put, so an existing entry is never overwritten.
        if (serviceConfigsMap.containsKey(serviceConfig.getId())) // the file must contain a unique service
            throw new DuplicateServiceException(serviceConfig.getDomain(), serviceConfig.getName());

        serviceConfigsMap.put(serviceConfig.getId(), serviceConfig);
    }

    /**
     * Parse the service configuration specified by the file.
     *
     * @param file the service configuration
     * @return ServiceConfig the resulting parsed service configuration object
     * @throws Exception if the service configuration could not be parsed
     */

    private ServiceConfig parseServiceConfig(File file)
            throws Exception {

        assert file != null;
        assert file.isAbsolute();
        assert file.isFile();

        // The reader is closed in the finally block whether the parse succeeds or throws.
        FileReader in = new FileReader(file);
        try {
            // The service's relative paths are based on the directory holding its file. The
            // timeout from the file is multiplied by 1000, so 30 becomes 30000.
            return new ServiceConfigImpl(new ServiceConfigFileImpl(in), file.getParentFile(), file.toURI(), getRequestTimeout() * 1000);
        } finally {
            in.close();
        }
    }

    /**
     * Decrypts the contents of the file.
     *
     * @param path  a path of an encrypted file
     * @param baseDir  a directory to which relative paths should be rebased
     * @throws Exception if the file could not be read or decrypted
     * @return String the decrypted contents of the file
     */

    private String decryptFile(String path, File baseDir) throws Exception {
        // Relative paths are resolved against baseDir, and the file must exist or resolve throws.
        return EncryptionUtils.decrypt(FileUtils.resolve(path, baseDir, FileUtils.ExistenceType.FILE));
    }
    
    public long getOutboundQueueThreshold() {
        return getFile().getOutboundQueueThreshold();
    }

    public int getOutboundQueuePollingInterval() {
        return getFile().getOutboundQueuePollingInterval();    	
    }

    public ProxyConfig getProxyConfig() {
    	return proxyConfig;
    }

    /**
     * Called from the constructor before the Web Services settings. A failed decryption only logs
     * a warning and leaves the password empty.
     */
    public void setProxyConfig(boolean useProxy, String host, int port, String username, String passwordPath,
            String ntlmDomain, File baseDir) {
		assert baseDir != null;
		assert baseDir.isAbsolute();
		assert baseDir.isDirectory();
	
		String password = "";
		// The if governs the whole try statement, so a null or empty path skips decryption and
		// leaves password as "".
		if (passwordPath != null && !passwordPath.isEmpty())
		try {
		    password = decryptFile(passwordPath, baseDir);
		} catch (Exception ex) {
		    // there's really no recovery from this so we'll just continue...
		    getLogger().warn(LogMessages.DECRYPT_PROXY_PASSWORD_FAILURE.getLogMessage(
		    		passwordPath), ex);
		}
        // The proxy configuration is built even when useProxy is false, using whatever host and
        // port the file gives.
        this.proxyConfig = ProxyConfig.makeProxyConfig(useProxy, host, port, username,
		    		password, ntlmDomain);
	}
}
