package com.telviro.integrationagent.script.api;

import com.telviro.integrationagent.exceptions.retriable.ExponentialDelayPolicy;
import com.telviro.integrationagent.exceptions.retriable.MaxAttemptRetryPolicy;
import com.telviro.integrationagent.exceptions.retriable.RetriableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The {@code IntegrationServiceHttpClient} class provides an HTTP client that
 * can be used to easily invoke HTTP request methods including GET, POST, PUT,
 * PATCH and DELETE.
 * <p>
 * This HTTP client supports proxy configuration, basic authentication and
 * additional HTTP headers.
 * <p>
 * This HTTP client handles "Too Many Requests" (429) and "Service Unavailable"
 * (503) errors by requesting a retry after the delay given by the "retryAfter"
 * attribute of the returned XML (429) or by the "Retry-After" header (503). If
 * no usable delay is returned by the target host, the request is retried using
 * an exponential backoff.
 * <p>
 * Once the caller has finished with an HTTP response, the connection should be
 * released using the {@code releaseConnection()} methods to ensure that the
 * connection is freed for use by others.
 * <p>
 *
 * Example Usage:
 * {@code
 * IntegrationServiceHttpClient client = new IntegrationServiceHttpClient();
 * client.setUrl("http://target_host:1234/ap?id=12345");
 * client.setProxy("proxy_host", 8080, "proxy_username", "proxy_password", "soho");
 * client.setCredentials("target_username", "target_password");
 * HttpResponse response = client.post("This is my request");
 * }
 * <table cellpadding="5" cellspacing="0" border="1">
 * <tr><td><strong>Function</strong></td><td><strong>Method</strong></td>
 *  <td><strong>Cache</strong></td><td><strong>Throwable</strong></td></tr>
 * <tr><td nowrap> Get </td>
 *  <td>{@link #get() get()} ({@code GET}) </td>
 *  <td><em>N/A</em></td>
 *  <td>RetriableException, IOException</td></tr>
 * <tr><td nowrap> GetResponseAsString </td>
 *  <td>{@link #getResponseAsString(org.apache.http.HttpResponse) getResponseAsString(HttpResponse)} ({@code --})  </td>
 *  <td><em>N/A</em></td>
 *  <td>IOException</td></tr>
 * <tr><td nowrap> Post </td>
 *  <td>{@link #post(String) post(String)} ({@code POST}) </td>
 *  <td><em>N/A</em></td>
 *  <td>RetriableException, IOException</td></tr>
 * <tr><td nowrap> Put </td>
 *  <td>{@link #put(String) put(String)} ({@code PUT})  </td>
 *  <td><em>N/A</em></td>
 *  <td>RetriableException, IOException</td></tr>
 * <tr><td nowrap> Patch </td>
 *  <td>{@link #patch(String) patch(String)} ({@code PATCH})  </td>
 *  <td><em>N/A</em></td>
 *  <td>RetriableException, IOException</td></tr>
 * <tr><td nowrap> delete </td>
 *  <td>{@link #delete() delete()} ({@code DELETE}) </td>
 *  <td><em>N/A</em></td>
 *  <td>RetriableException, IOException</td></tr>
 * </table>
 */
public class IntegrationServiceHttpClient {

    private static final Logger log = Logger.getLogger(IntegrationServiceHttpClient.class);

    /**
     * Default maximum number of connections, both in total and per route.
     */
    public static final int MAX_CONNECTIONS = 20;
    
    public static final int CONNECTION_ESTABLISHED_TIMEOUT_MILLIS = 30000;
    public static final int CONNECTION_READ_TIMEOUT_MILLIS = 30000;
    public static final boolean STALE_CONNECTION_CHECK = true;

    private ThreadSafeClientConnManager connectionManager;
    private AbstractHttpClient httpClient;
    
    private Map<String, String> headers;
    private boolean closeConnection;
    private boolean useDefaultResponseHandler;
    private UsernamePasswordCredentials credentials;
    private URL url;

    private Thread closeIdleThread;
    private int idleConnectionTimeoutMilis;

    public IntegrationServiceHttpClient() {

        headers = new HashMap<String, String>();
        closeConnection = true;
        useDefaultResponseHandler = true;

        connectionManager = null;
        
        closeIdleThread = null;
        idleConnectionTimeoutMilis = CONNECTION_ESTABLISHED_TIMEOUT_MILLIS;

        log.debug("Initializing IntegrationServiceHttpClient Connection Manager");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        useDefaultSSLSocketFactory();

        httpClient = new DefaultHttpClient(connectionManager);
        HttpParams params = httpClient.getParams();

        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_ESTABLISHED_TIMEOUT_MILLIS);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_READ_TIMEOUT_MILLIS);
        params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);

        startIdleConnectionCleaner();
        
    }
    
    /**
     * Use the trusted CA certificate instead of the default - which uses the platform's trusted certificates
     * 
     * @param socketFactory
     */
    public void updateSSLSocketFactory(SSLSocketFactory socketFactory){
        connectionManager.getSchemeRegistry().register(new Scheme("https", 443, socketFactory));
        log.debug("SSL enabled using Trusted CA Certificate");        
    }
    
    /**
     * Use the default SSL configuration, which verifies certificates against the platform's
     * trusted certificates and checks the host name
     */
    public final void useDefaultSSLSocketFactory(){
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            connectionManager.getSchemeRegistry().register(new Scheme("https", 443, sslSocketFactory));
            log.debug("SSL enabled using default trusted certificates");
        } catch (KeyManagementException | NoSuchAlgorithmException e1) {
            log.error("Unable to initialize SSL communication. " + e1);
        }
    }

    /**
     * Configure the HTTP client to use the specified proxy. The optional proxy
     * credentials are set to the specified values if not NULL/empty. A blank
     * {@code proxyHost} removes the default proxy.
     *
     * If the {@code proxyNtlmDomain} is set, the proxy authentication scheme will
     * be set to NTLM. Otherwise basic proxy authentication is used.
     *
     * If proxy authentication is used and target credentials are already set,
     * the connection is kept alive throughout the request.
     *
     * <p>
     * <strong>The target host credentials should be set before this method
     * is called.</strong>
     *
     * @param proxyHost
     *            the proxy host
     * @param proxyPort
     *            the proxy port number
     * @param proxyUsername
     *            the proxy authentication username
     * @param proxyPassword
     *            the proxy authentication password
     * @param proxyNtlmDomain
     *            the proxy authentication domain
     */
    public void setProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String proxyNtlmDomain) {

        if (StringUtils.isBlank(proxyHost)) {
            // No hostname given, remove the default proxy
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            return;
        }

        // Create a bare minimum proxy address
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);

        if (StringUtils.isNotBlank(proxyUsername)) {
            if (StringUtils.isNotBlank(proxyNtlmDomain)) {
                // Set up NTLM authentication
                httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, "NTLM"),
                        new NTCredentials(proxyUsername, proxyPassword, "", proxyNtlmDomain));

                List<String> authpref = new ArrayList<String>();
                authpref.add("NTLM");
                httpClient.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, authpref);
            } else {
                // Set up plain authentication
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }
        }

        // Let the caller know if no target credentials are set yet
        if (StringUtils.isNotBlank(proxyUsername)) {
            if (credentials == null) {
                log.warn("No target credentials available at time of proxy configuration. If both proxy and the target hosts use authentication, the connection must be kept alive throughout the request. This warning should be ignored if the target hosts are unauthenticated.");
            } else if (StringUtils.isNotBlank(credentials.getUserName())) {
                // A valid proxy and a valid target host - a keep-alive connection must execute the request.
                setCloseConnection(false);
            }
        }

        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * Invoke HTTP POST call at the {@code String} configured URL target
     * that return a constructed {@code HttpResponse}. This instance uses {@code UTF-8} for character set encoding.
     * @param requestBody
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     * @throws IOException
     */
    public HttpResponse post(String requestBody) throws RetriableException, IOException {
        return post(requestBody, "UTF-8");
    }

    /**
     * Invoke HTTP POST call at the {@code String} configured URL target
     * that return a constructed {@code HttpResponse}.
     *
     * @param requestBody
     * @param charset
     *            the request encoding
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    public HttpResponse post(String requestBody, String charset) throws RetriableException, IOException {
        HttpPost method = new HttpPost(getUrl());
        method.setEntity(new StringEntity(requestBody, charset));

        return executeHttpMethod(method, requestBody);
    }

    /**
     * Invoke HTTP GET of an object at the {@code String} configured URL
     * target and return a constructed {@code HttpResponse}.
     *
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    public HttpResponse get() throws RetriableException, IOException {
        return executeHttpMethod(new HttpGet(getUrl()), "");
    }

    /**
     * Invoke HTTP PUT call at the {@code String} configured URL target
     * that return a constructed {@code HttpResponse}. This instance uses {@code UTF-8} for character set encoding.
     * @param requestBody
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     * @throws IOException
     */
    public HttpResponse put(String requestBody) throws RetriableException, IOException {
        return put(requestBody, "UTF-8");
    }

    /**
     * Invoke the HTTP PUT request method against a URL and return a constructed
     * {@code HttpResponse}.
     *
     * @param requestBody
     * @param charset
     *            the request encoding
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    public HttpResponse put(String requestBody, String charset) throws RetriableException, IOException {

        HttpPut method = new HttpPut(getUrl());
        method.setEntity(new StringEntity(requestBody, charset));

        return executeHttpMethod(method, requestBody);
    }

    /**
     * Invoke HTTP PATCH call at the {@code String} configured URL target
     * that return a constructed {@code HttpResponse}. This instance uses {@code UTF-8} for character set encoding.
     * @param requestBody
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     * @throws IOException
     */
    public HttpResponse patch(String requestBody) throws RetriableException, IOException {
        return patch(requestBody, "UTF-8");
    }

    /**
     * Invoke the HTTP PATCH request method against a URL and return a constructed
     * {@code HttpResponse}.
     *
     * @param requestBody
     * @param charset
     *            the request encoding
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    public HttpResponse patch(String requestBody, String charset) throws RetriableException, IOException {

        HttpPatch method = new HttpPatch(getUrl());
        method.setEntity(new StringEntity(requestBody, charset));

        return executeHttpMethod(method, requestBody);
    }

    /**
     * Invoke HTTP DELETE of an object at the {@code String} configured URL
     * target and return a constructed {@code HttpResponse}.
     * @return a constructed {@code HttpResponse}
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    public HttpResponse delete() throws RetriableException, IOException {
        return executeHttpMethod(new HttpDelete(getUrl()), "");
    }

    /**
     * If the caller has finished consuming the {@code HttpResponse} data or if the response needs to be deleted
     * before the full data stream has been consumed.
     * @param httpResponse
     *            The HTTP Response that is holding the connection to be released.
     *
     * @throws IOException
     *             if an error occurs releasing the connection
     */
    public final void releaseConnection(HttpResponse httpResponse) throws IOException {
            EntityUtils.consume(httpResponse.getEntity());
    }

    /**
     * If the caller has finished consuming the {@code HttpEntity} data or if the response needs to be deleted
     * before the full data stream has been consumed. Parsing the HTTP response
     * entity as {@code String} consumes the data.
     * @param httpEntity
     *            The HTTP Entity that is holding the connection to be
     *            released. Parsing the HTTP response entity as {@code String}
     *            consumes the data.
     *
     * @throws IOException
     *             if an error occurs releasing the connection
     */
    public final void releaseConnection(HttpEntity httpEntity) throws IOException {
            EntityUtils.consume(httpEntity);
    }

    /**
     * Read the response as a string. The connection is closed once this
     * call returns to ensure the connection is freed for subsequent use.
     * @param httpResponse
     *            a{@code HttpResponse}.
     * @return The result of the response as a string.
     * @throws IOException
     *             if an error occurs reading the data
     */
    public String getResponseAsString(HttpResponse httpResponse) throws IOException {
        return getResponseAsString(httpResponse, "UTF-8");
    }

    /**
     * Read the response as a string. The connection is closed once this
     * call returns to ensure the connection is freed for subsequent use.
     * @param httpResponse
     *            a{@code HttpResponse}.
     * @param charset
     *            the response encoding
     * @return The result of the response as a string.
     * @throws IOException
     *             if an error occurs reading the data
     */
    public String getResponseAsString(HttpResponse httpResponse, String charset) throws IOException {

        String response;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), charset))) {
            // Create the response string, line breaks included
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            response = sb.toString();
        }

        // Return the response
        return response;
    }

    /**
     * Update username and password parameters used for target WebService authentication.
     * Should be called before {@code setProxy}.
     *
     * @param username
     *            target WebService UserName
     * @param password
     *            target WebService password
     */
    public void setCredentials(String username, String password) {
        this.credentials = new UsernamePasswordCredentials(username, password);
    }

    /**
     * Get the username used for target WebService authentication.
     *
     * @return target WebService username.
     */
    public String getUsername() {
        return credentials.getUserName();
    }

    /**
     * Get the password used for target WebService authentication.
     *
     * @return target WebService password.
     */
    public String getPassword() {
        return credentials.getPassword();
    }

    /**
     * Update the target url used for each invocation.
     *
     * @param endpoint
     *            target WebService url
     * @throws MalformedURLException
     */
    public void setUrl(String endpoint) throws MalformedURLException {
        // Test the URL to make sure it parses
        this.url = new URL(endpoint);
    }

    /**
     * Get the target url.
     *
     * @return target WebService url.
     */
    public String getUrl() {
        return (url == null) ? null : url.toString();
    }

    /**
     * Set additional HTTP headers used for each invocation.
     *
     * @param key
     *            HTTP header name
     * @param value
     *            HTTP header value
     */
    public void addHeader(String key, String value) {
        getHeaders().put(key, value);
    }

    /**
     * Get the additional HTTP headers used for each invocation.
     *
     * @return additional HTTP headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Set the maximum allowed concurrent connections for the connection pool.
     * @param newLimit
     *            the maximum number of connections allowed across all host
     *            configurations
     */
    public void setMaxConnections(int newLimit) {
        connectionManager.setMaxTotal(newLimit);
    }

    /**
     * Get the maximum allowed concurrent connections for the connection pool.
     *
     * @return the total connection limit
     */
    public int getMaxConnections() {
        return connectionManager.getMaxTotal();
    }

    /**
     * Set the maximum allowed concurrent connections per host for the pool.
     * @param newLimit
     *            the maximum number of connections allowed per host
     *            configuration
     *
     */
    public void setMaxConnPerRoute(int newLimit) {
        connectionManager.setDefaultMaxPerRoute(newLimit);
    }

    /**
     * Get the maximum allowed concurrent connections per host for the pool.
     *
     * @return the limit set
     */
    public int getMaxConnPerRoute() {
        return connectionManager.getDefaultMaxPerRoute();
    }

    /**
     * Set the idle connection timeout. Idle connections greater than this
     * value will be closed.
     * @param timeInMillis
     *            the timeout value in milliseconds
     */
    public void setIdleConnectionTimeout(int timeInMillis) {
        this.idleConnectionTimeoutMilis = timeInMillis;
    }

    /**
     * Get the idle connections timeout setting.
     *
     * @return the timeout in milliseconds
     */
    public int getIdleConnectionTimeout() {
        return this.idleConnectionTimeoutMilis;
    }
    
    /**
     * Set the connection timeout. This is the timeout in milliseconds used
     * when establishing a connection. A value of zero means an infinite timeout.
     * @param timeInMillis
     */
    public void setConnectionTimeout(int timeInMillis) {
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeInMillis);
    }

    /**
     * Get the connection timeout setting.
     *
     * @return timeout in milliseconds
     */
    public int getConnectionTimeout() {
    	int to = httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1);
    	return to == -1 ? null : to;
    }
    
    /**
     * Set the read timeout. This is the timeout in milliseconds used when
     * receiving data. A value of zero means an infinite timeout.
     *
     * @param timeInMillis
     *            the timeout value in milliseconds
     */
    public void setReadTimeout(int timeInMillis) {
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeInMillis);
    }

    /**
     * Get the read timeout setting.
     *
     * @return timeout in milliseconds
     */
    public int getReadTimeout() {
    	int to = httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1);
    	return to == -1 ? null : to;
    }

    public void setStaleConnectionCheck(boolean checkConn) {
        // Stale connection checking is always enabled, regardless of the argument
        httpClient.getParams().setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
    }

    /**
     * Get the stale connection setting.
     *
     * @return true if stale connection check is enabled for each
     *         getConnectionMethod command issued.
     */
    public boolean getStaleConnectionCheck() {
        return httpClient.getParams().getBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
    }

    /**
     * Set whether a {@code Connection: close} header is sent with each
     * request, so that the connection is closed after the request completes.
     * @param closeConnection
     */
    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }

    /**
     * Whether a {@code Connection: close} header is sent with each request.
     * @return true or false
     */
    public boolean isCloseConnection() {
        return closeConnection;
    }

    /**
     * Set if this class is in control of the post response handling, or if the
     * caller is responsible for releasing the connection manually based on it's
     * specific requirements.
     * @param use
     */
    public void useDefaultResponseHandler(boolean use) {
        this.useDefaultResponseHandler = use;
    }

/* PRIVATE METHODS */

    /**
     * Apply the additional headers and the target credentials, execute the
     * request and, if the default response handler is used, check the
     * response status.
     *
     * @param request
     *            The request object to execute
     * @param requestBody
     *            The request body, used for logging
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws IOException
     *             if an error occurs getting the response or the status code
     *             doesn't indicate success
     */
    private HttpResponse executeHttpMethod(HttpUriRequest request, String requestBody) throws RetriableException, IOException {

        // Add any additional headers specified
        for (Entry<String, String> entry : getHeaders().entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }

        if (isCloseConnection()) {
            request.setHeader("Connection", "close");
        }

        // Add the target credentials if set
        if (credentials != null) {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()), credentials);
        }

        HttpResponse response = httpClient.execute(request);
        if (useDefaultResponseHandler) {
            checkHttpStatus(response, requestBody);
        }

        return response;
    }

    /**
     * @param httpResponse
     *            target HttpResponse WebService response
     * @param requestBody
     *            the original requestBody
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     * @throws HttpResponseException
     *             if the status code does not indicate success
     * @throws IOException
     *             if an error occurs getting the response
     */
    private void checkHttpStatus(HttpResponse httpResponse, String requestBody) throws RetriableException, HttpResponseException, IOException {

        int rc = httpResponse.getStatusLine().getStatusCode();

        // HTTP response code >= 300 is treated as an error.
        if (rc >= 300) {
            // Read the response; a response such as 304 carries no entity
            String response = (httpResponse.getEntity() != null) ? getResponseAsString(httpResponse) : "";
            StringBuilder sb = new StringBuilder();

            if (!StringUtils.isEmpty(requestBody)) {
                sb.append("Request: " + requestBody);
                sb.append("\n resulted in the following\n");
            }
            sb.append("Response: HTTP Status " + rc + ": " + response);
            log.warn(sb.toString());

            // Handle certain status codes
            if (rc == HttpStatus.SC_TOO_MANY_REQUESTS) {
                handle429(httpResponse, response);
            } else if (rc == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                handle503(httpResponse);
            }

            throw new HttpResponseException(rc, response);
        }
        log.trace("Received HTTP Status " + rc + " for request: " + requestBody);
    }

    /**
     * Request a retry with an exponential back-off of up to 10 attempts.
     * @param reason
     *            Exception from the HTTP response
     *
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     */
    private void backOffRetry(Throwable reason) throws RetriableException {

        int maxRetries = 10;
        // time, in milliseconds (21 sec), to delay processing for the specified client/endpoint if retryAfter isn't returned
        long initialDelay = 21000L;
        // maximum time, in milliseconds, to delay processing for the specified client/endpoint
        long maxDelay = 300000L; // 5 mins
        double growthFactor = 2.0d;

        throw new RetriableException(reason, new MaxAttemptRetryPolicy(maxRetries, new ExponentialDelayPolicy(initialDelay, maxDelay, growthFactor)));
    }

    /**
     * Return 'retry delay' based on 'retry after time' and a current time
     * @param retryAfter
     *            Time to retry as a string
     * @param dateFormat
     *            SimpleDateFormat to use when parsing the retryAfter date
     * @return the delay in milliseconds, or 0 if it cannot be determined
     */
    private long calculateRetryDelay(String retryAfter, SimpleDateFormat dateFormat) {

        long retryDelay = 0L;

        try {
            // Just in case there is latency between the server and the client, use client's time for currentTime.
            long currentTime = (new Date()).getTime();
            long retryTime = dateFormat.parse(retryAfter).getTime();
            long proposedDelay = retryTime - currentTime;

            log.debug("Current time: " + currentTime + ", Retry time: " + retryTime + ", Proposed delay: " + proposedDelay);

            if (proposedDelay > 0) {
                retryDelay = proposedDelay;
            } else {
                log.info("Cannot use negative retry interval: " + proposedDelay + ".");
            }
        } catch (ParseException pe) {
            log.debug("Cannot parse: " + retryAfter + ". " + pe);
        }

        return retryDelay;
    }

    /**
     * Handle HTTP 429 "Too Many Requests" error
     * Parse XML response in HTTP response entity for the proper wait time before retrying if possible.
     * If the XML does not have the proper format, try back-off retry.
     *
     * <rateLimit allowedCalls="4" timeIntervalSeconds="60" interval="12000" retryAfter="2014-06-13T21:20:00Z" />
     * @param httpResponse
     *            Original HttpResponse
     * @param responseBody
     *            the already read response entity
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     */
    private void handle429(HttpResponse httpResponse, String responseBody) throws RetriableException {

        Throwable retryReason = new HttpResponseException(HttpStatus.SC_TOO_MANY_REQUESTS, "Status Code 429");
        String retryAfter = "";

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();

            // Let's parse the response
            InputSource source = new InputSource(new StringReader(responseBody));
            releaseConnection(httpResponse);

            // Parse without DOCTYPEs so that no external entities are resolved
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setExpandEntityReferences(false);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(source);

            retryAfter = xpath.evaluate("//@retryAfter", document);
            log.info("retryAfter: " + retryAfter);
        } catch (IOException | XPathExpressionException | ParserConfigurationException | SAXException ex) {
            log.debug("Caught exception determining retry delay: " + ex);
        }

        // ISO8601 format yyyy-MM-ddTHH:mm:ssZ
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        long retryDelay = calculateRetryDelay(retryAfter, iso8601Format);

        // If all goes well, a positive delay is required to retry.
        if (retryDelay > 0L) {
            throw new RetriableException(retryReason, 3, retryDelay);
        }

        backOffRetry(retryReason);
    }

    /**
     * Handle HTTP 503 "Service Unavailable" error
     * Parse header in HTTP response for the proper wait time before retrying if possible
     * If the header does not exist, try back-off retry
     *
     * The Retry-After header is either a number of seconds or an HTTP-date.
     * @param httpResponse
     *            the instance of the HTTP response
     * @throws IOException
     * @throws RetriableException
     *             if the scriptlet client should delay and retry.
     */
    private void handle503(HttpResponse httpResponse) throws IOException, RetriableException {

        Throwable retryReason = new HttpResponseException(HttpStatus.SC_SERVICE_UNAVAILABLE, "Status Code 503");

        // Ensure the connection is released in case no retryAfter header information is available and all attempts are exhausted.
        releaseConnection(httpResponse);

        // Make sure we can find a Retry-After HTTP header
        Header[] retryAfterHeaders = httpResponse.getHeaders("Retry-After");
        if (retryAfterHeaders != null && retryAfterHeaders.length > 0) {

            // 1 header is expected
            String retryAfter = retryAfterHeaders[0].getValue();

            // Log a warning if multiple retry-after headers are found
            if (retryAfterHeaders.length > 1) {
                log.warn("Expecting 1 Retry-After response header. Found: " + retryAfterHeaders.length + ". Retry-After: " + retryAfter);
            } else {
                log.info("Retry-After: " + retryAfter);
            }

            // This will hold how long to back off.
            long retryDelay = 0L;

            // First check if retryAfter is an INT of seconds.
            try {
                long retryTime = Long.parseLong(retryAfter);

                // Since we want milliseconds, multiply this by 1000.
                retryTime *= 1000L;

                retryDelay = retryTime;
            } catch (NumberFormatException nfe) {
                log.debug("Cannot parse: " + retryAfter + ". " + nfe + ". Checking if Retry-After is an HTTP-date.");

                // HTTP-date: "EEE, dd MMM yyyy HH:mm:ss z"
                SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                retryDelay = calculateRetryDelay(retryAfter, httpDateFormat);
            }

            // If all goes well, a positive delay is required to retry.
            if (retryDelay > 0L) {
                throw new RetriableException(retryReason, 3, retryDelay);
            }
        }

        backOffRetry(retryReason);
    }

    /**
     * Starts a monitor thread that checks for idle connections in the connection pool.
     * Idle connections will be shutdown after the idleConnectionTimeoutMilis period.
     *
     * Each instance of IntegrationServiceHttpClient starts its own thread. The thread holds its
     * client only weakly, so a client that is no longer used is collected (and its pool shut down
     * with it); the thread then ends at its next check, as it does when interrupted.
     */
    private void startIdleConnectionCleaner() {
        if (closeIdleThread == null) {
            final WeakReference<IntegrationServiceHttpClient> owner = new WeakReference<IntegrationServiceHttpClient>(this);
            // A lambda that uses no member of this client does not hold it.
            closeIdleThread = new Thread(() -> {
                    for (IntegrationServiceHttpClient client; (client = owner.get()) != null;) {
                        try {
                            int timeout = client.idleConnectionTimeoutMilis;
                            // Not held while sleeping
                            client = null;
                            Thread.sleep(timeout);

                            if ((client = owner.get()) == null) {
                                return;
                            }
                            client.connectionManager.closeIdleConnections(client.idleConnectionTimeoutMilis, TimeUnit.MILLISECONDS);
                            log.debug("Closing idle connections. " + client.idleConnectionTimeoutMilis + "ms timeout has expired. "
                                                                   + client.connectionManager.getConnectionsInPool() + " remaining in pool.");
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            log.error("Unable to close idle connections", e);
                        }
                    }
            });
            closeIdleThread.setDaemon(true);
            closeIdleThread.setName("IntegrationServiceHttpClient-ConnectionPoolCleaner");
            closeIdleThread.start();
        }
    }

}
