/*
 * Reads an integration-agent XML configuration from a Reader into typed fields and exposes them
 * through the IAConfigFile getters. The constructor builds a dom4j SAXReader and turns on XML
 * Schema validation only when the schema file exists on disk. After parsing, it binds the "ape"
 * prefix on the root element so the XPath constants resolve, then reads every value in one pass
 * through private setters that assert ranges. Proxy settings come from a helper that does nothing
 * when the proxy-config element is absent, and their setters are public, so they can change after
 * construction. List values are stored as unmodifiable lists and handed out only as iterators.
 */
package com.telviro.integrationagent.config.xml;

import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.Schemas;
import com.telviro.integrationagent.config.IAConfigFile;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.XercesNotFoundException;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The XML-based integration agent configuration file.
 */
public class IAConfigFileImpl implements IAConfigFile {
	/**
	 * Used only to warn when the schema file is missing and the document is parsed without
	 * validation.
	 */
	private static final Logger LOGGER = Logger.getLogger(IAConfigFileImpl.class);

	/**
	 * Xerces feature name for XML Schema validation; if the parser does not recognise it,
	 * setFeature throws SAXException, which the constructor rethrows as XercesNotFoundException.
	 */
	private static final String VALIDATION_FEATURE =
		"http://apache.org/xml/features/validation/schema";
	/**
	 * Xerces property whose value is a space-separated pair of namespace and schema location; the
	 * constructor builds that pair from the namespace and the local schema path.
	 */
	private static final String SCHEMA_PROPERTY =
		"http://apache.org/xml/properties/schema/external-schemaLocation";

	/**
	 * Prefix used by every XPath constant below; it resolves only because the constructor declares
	 * it on the root element after parsing.
	 */
	private static final String NAMESPACE_PREFIX = "ape";
	
	private static final String ID_XPATH = "/ape:integration-agent/ape:id";
	
	/**
	 * Only the presence of this element is tested; it decides whether readProxyConfig reads any of
	 * the proxy paths that follow.
	 */
	private static final String PROXY_CONFIG_XPATH = "/ape:integration-agent/ape:proxy-config";
	private static final String PROXY_CONFIG_PROXY_ENABLED_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-enabled";	
	private static final String PROXY_CONFIG_HOST_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-host";
	private static final String PROXY_CONFIG_PORT_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-port";
	private static final String PROXY_CONFIG_AUTH_USERNAME_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-auth-username";
	private static final String PROXY_CONFIG_AUTH_PASSWORD_PATH_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-auth-password-path";
	private static final String PROXY_CONFIG_AUTH_NTLM_DOMAIN_XPATH = "/ape:integration-agent/ape:proxy-config/ape:proxy-auth-ntlm-domain";
	
	private static final String WS_AUTH_XPATH = "/ape:integration-agent/ape:web-services-auth";
	private static final String WS_AUTH_USER_XPATH =
		"/ape:integration-agent/ape:web-services-auth/ape:user";
	private static final String WS_AUTH_PASSWORD_FILE_XPATH =
		"/ape:integration-agent/ape:web-services-auth/ape:password/ape:file";
	private static final String WS_AUTH_COMPANY_XPATH =
		"/ape:integration-agent/ape:web-services-auth/ape:company";

	private static final String HEARTBEAT_XPATH = "/ape:integration-agent/ape:heartbeat";
	private static final String HEARTBEAT_INTERVAL_XPATH =
		"/ape:integration-agent/ape:heartbeat/ape:interval";
	private static final String PRIMARY_SERVER_URLS_XPATH =
		"/ape:integration-agent/ape:heartbeat/ape:primary-servers/ape:url";
	private static final String SECONDARY_SERVER_URLS_XPATH =
		"/ape:integration-agent/ape:heartbeat/ape:secondary-servers/ape:url";
	private static final String PRIMARY_RETRY_ATTEMPTS_XPATH =
		"/ape:integration-agent/ape:heartbeat/ape:primary-retry-attempts";
	private static final String RECOVERY_INTERVAL_XPATH =
		"/ape:integration-agent/ape:heartbeat/ape:recovery-interval";

	private static final String APXML_EXCHANGE_XPATH = "/ape:integration-agent/ape:apxml-exchange";
	private static final String APXML_EXCHANGE_INTERVAL_XPATH =
		"/ape:integration-agent/ape:apxml-exchange/ape:interval";
	private static final String APXML_EXCHANGE_SIZE_XPATH =
		"/ape:integration-agent/ape:apxml-exchange/ape:size";

	private static final String IP_AUTH_XPATH =
		"/ape:integration-agent/ape:ip-authentication";
	/**
	 * The attribute text goes through Boolean.parseBoolean, so any value other than "true" in any
	 * letter case, for example "yes", reads as false.
	 */
	private static final String IP_AUTH_ENABLED_XPATH =
		"/ape:integration-agent/ape:ip-authentication/@enable";
	private static final String CLIENT_IPS_XPATH =
		"/ape:integration-agent/ape:ip-authentication/ape:ip";

	private static final String PASSWORD_AUTH_XPATH =
		"/ape:integration-agent/ape:password-authentication";
	private static final String PASSWORD_AUTH_ENABLED_XPATH =
		"/ape:integration-agent/ape:password-authentication/@enable";
	private static final String ACCESS_PASSWORD_FILE_XPATH =
		"/ape:integration-agent/ape:password-authentication/ape:password/ape:file";

	/**
	 * The attribute text is upper-cased before ESRMode.valueOf, so "sync" and "SYNC" both match a
	 * constant named SYNC; a value with no matching constant throws IllegalArgumentException.
	 */
	private static final String ESR_MODE_XPATH =
		"/ape:integration-agent/ape:external-service-request/@mode";
	private static final String REQUEST_TIMEOUT_XPATH =
		"/ape:integration-agent/ape:request-timeout";
		
	private static final String ADMIN_SSL_XPATH =
		"/ape:integration-agent/ape:admin-gateway/@ssl";
	private static final String ADMIN_HOST_XPATH =
		"/ape:integration-agent/ape:admin-gateway/@host";
	private static final String ADMIN_PORT_XPATH =
		"/ape:integration-agent/ape:admin-gateway/@port";

	private static final String SERVICE_SSL_XPATH =
		"/ape:integration-agent/ape:service-gateway/@ssl";
	/**
	 * The only gateway attribute the constructor treats as optional; a missing one becomes an
	 * empty host.
	 */
	private static final String SERVICE_HOST_XPATH =
		"/ape:integration-agent/ape:service-gateway/@host";
	private static final String SERVICE_PORT_XPATH =
		"/ape:integration-agent/ape:service-gateway/@port";

	private static final String APCLIENT_SSL_XPATH =
		"/ape:integration-agent/ape:apclient-gateway/@ssl";
	private static final String APCLIENT_HOST_XPATH =
		"/ape:integration-agent/ape:apclient-gateway/@host";
	private static final String APCLIENT_PORT_XPATH =
		"/ape:integration-agent/ape:apclient-gateway/@port";

	private static final String CONTACT_ENABLED_XPATH =
		"/ape:integration-agent/ape:emergency-contact/@enabled";
	private static final String CONTACT_TO_XPATH =
		"/ape:integration-agent/ape:emergency-contact/ape:contact/ape:to";
	private static final String CONTACT_FROM_XPATH =
		"/ape:integration-agent/ape:emergency-contact/ape:contact/ape:from";
	private static final String CONTACT_SUBJECT_XPATH =
		"/ape:integration-agent/ape:emergency-contact/ape:contact/ape:subject";
	private static final String SMTP_HOST_XPATH =
		"/ape:integration-agent/ape:emergency-contact/ape:smtp-relay/@host";
	private static final String SMTP_PORT_XPATH =
		"/ape:integration-agent/ape:emergency-contact/ape:smtp-relay/@port";

	private static final String SERVICE_CONFIGS_DIR_XPATH =
		"/ape:integration-agent/ape:service-configs/@dir";
	private static final String SERVICE_CONFIG_PATHS_XPATH =
		"/ape:integration-agent/ape:service-configs/ape:path";

	private static final String OUTBOUND_QUEUE_XPATH =
		"/ape:integration-agent/ape:outbound-queue";
	private static final String OUTBOUND_QUEUE_THRESHOLD_XPATH =
		"/ape:integration-agent/ape:outbound-queue/ape:threshold";
	private static final String OUTBOUND_QUEUE_POLLING_INTERVAL_XPATH =
		"/ape:integration-agent/ape:outbound-queue/ape:polling-interval";
	
	// id
	private String id;
	// proxy config
	private boolean proxyEnabled;
	/**
	 * Proxy fields keep their Java defaults (null, 0, false) when the file has no proxy-config
	 * element, because readProxyConfig returns before setting any of them.
	 */
	private String proxyHost;
	private int proxyPort;
	/**
	 * These three are set only when their elements exist, so an absent username, password path or
	 * NTLM domain stays null rather than the empty string the public setters store for null.
	 */
	private String proxyUsername;
	private String proxyPasswordPath;
	private String proxyNtlmDomain;
	// heartbeat and web services auth
	private String wsUser;
	private String wsPasswordPath;
	private String wsCompany;
	private long heartbeatInterval;
	/**
	 * Each list is assigned once in the constructor, then replaced by an unmodifiable wrapper; all
	 * three getters hand out iterators over those wrappers.
	 */
	private List<String> primaryServerUrls;
	private List<String> secondaryServerUrls;
	private int primaryRetryAttempts;
	private long recoveryInterval;
	// apxml exchange
	private long apxmlExchangeInterval;
	private int apxmlExchangeSize;
	// ip authentication
	private boolean ipAuthEnabled;
	private List<String> clientIPs;
	// password authentication
	private boolean passwordAuthEnabled;
	private String accessPasswordPath;
	// external service requests and timeouts
	private IAConfigFile.ESRMode esrMode;
	private long requestTimeout;
	// endpoints
	private boolean adminSsl;
	private String adminHost;
	private int adminPort;
	private boolean serviceSsl;
	private String serviceHost;
	private int servicePort;
	private boolean apclientSsl;
	private String apclientHost;
	private int apclientPort;
	private boolean contactEnabled;
	private String contactTo;
	private String contactFrom;
	private String contactSubject;
	private String smtpHost;
	private int smtpPort;
	// service configs
	private String serviceConfigsDir;
	private List<String> serviceConfigPaths;
	// outbound queue
	private long outboundQueueThreshold;
	/**
	 * Unlike the other numeric settings, this value and the queue threshold go through setters
	 * with no range check, so zero or negative values are kept.
	 */
	private int outboundQueuePollingInterval;

	/**
	 * Reads values in a fixed order and stops at the first failure. A missing required node gives
	 * a NullPointerException, because getText is called on the null result. Malformed XML gives a
	 * DocumentException. Bad numeric text gives a NumberFormatException, and an unknown mode gives
	 * an IllegalArgumentException.
	 */
	public IAConfigFileImpl(Reader in) throws DocumentException {
		// Rejected before any parser is built, so a null Reader never reaches SAXReader.read.
		if (in == null) {
			throw new NullArgumentException("in");
		}

		// Declared outside the try so the parse below can use it; a SAXException from any feature
		// or property call leaves the constructor through the catch, so reader is never null after
		// the try.
		SAXReader reader = null;
		try
		{
			// Connect to Xerces for validation if possible
			String uri = Schemas.IA_CONFIG_SCHEMA.getUri();
			// The schema URI is treated as a local file path; validation is enabled only when that
			// file exists.
			File xsd = new File( uri );
			if ( xsd.exists() )
			{
				// we have the xsd, so lets set our feature and property
				reader = new SAXReader( true );
				reader.setFeature( VALIDATION_FEATURE, true );
				// Maps the configuration namespace to the local XSD, so elements in that namespace
				// are checked against it.
				reader.setProperty(
					SCHEMA_PROPERTY,
					Namespaces.TELVIRO_FILE_SCHEMA.getNamespace() + " " + uri );
			}
			else
			{
				// we don't have the xsd, lets log a warning
				LOGGER.warn(
					"Could not validate the configuration file due to missing " +
					uri + " file" );
				// Without validation, structural errors are not reported at parse time and surface
				// only as exceptions during the reads below.
				reader = new SAXReader( false );
			}
			// do not resolve external entities
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch ( SAXException ex) { throw new XercesNotFoundException( ex ); }

		// parse the document
		Document doc = reader.read( in );
		// Must run before the first XPath query: the selectors use the "ape:" prefix, which has to
		// be bound to the configuration namespace on the root element.
		doc.getRootElement().add(
			DocumentHelper.createNamespace(
				NAMESPACE_PREFIX,
				Namespaces.TELVIRO_FILE_SCHEMA.getNamespace() ) );

		// id
		setId( doc.selectSingleNode( ID_XPATH ).getText() );

		// proxy 
		readProxyConfig( doc );

		// web services config
		setWSUser( doc.selectSingleNode( WS_AUTH_USER_XPATH ).getText() );
		// Required values are read with getText on selectSingleNode's result, so a missing element
		// fails here rather than storing null.
		setWSPasswordPath( doc.selectSingleNode( WS_AUTH_PASSWORD_FILE_XPATH ).getText() );
		setWSCompany( doc.selectSingleNode( WS_AUTH_COMPANY_XPATH ).getText() );
		// Long.parseLong does not trim, so element text with surrounding whitespace, for example "
		// 30 ", throws NumberFormatException.
		setHeartbeatInterval(
			Long.parseLong(
				doc.selectSingleNode( HEARTBEAT_INTERVAL_XPATH ).getText() ) );
		// selectNodes returns matches in document order, or an empty list when there are none; the
		// setter copies each node's text.
		setPrimaryServerUrls( doc.selectNodes( PRIMARY_SERVER_URLS_XPATH ) );
		setSecondaryServerUrls( doc.selectNodes( SECONDARY_SERVER_URLS_XPATH ) );
		setPrimaryRetryAttempts(
			Integer.parseInt(
				doc.selectSingleNode( PRIMARY_RETRY_ATTEMPTS_XPATH ).getText() ) );
		setRecoveryInterval(
			Long.parseLong(
				doc.selectSingleNode( RECOVERY_INTERVAL_XPATH ).getText() ) );

		// apxml exchange
		setApxmlExchangeInterval(
			Long.parseLong(
				doc.selectSingleNode( APXML_EXCHANGE_INTERVAL_XPATH ).getText() ) );
		setApxmlExchangeSize(
			Integer.parseInt(
				doc.selectSingleNode( APXML_EXCHANGE_SIZE_XPATH ).getText() ) );

		// outbound queue
		setOutboundQueueThreshold( 
			Long.parseLong(
				doc.selectSingleNode( OUTBOUND_QUEUE_THRESHOLD_XPATH ).getText() ) );
		// Parsed as int, so text above Integer.MAX_VALUE throws NumberFormatException even though
		// the threshold above accepts long values.
		setOutboundQueuePollingInterval(
			Integer.parseInt(
				doc.selectSingleNode( OUTBOUND_QUEUE_POLLING_INTERVAL_XPATH ).getText() ) );

		// authentication
		setIPAuthEnabled(
			Boolean.parseBoolean(
				doc.selectSingleNode( IP_AUTH_ENABLED_XPATH ).getText() ) );
		// Client IPs are read whether or not IP authentication is enabled.
		setClientIPs( doc.selectNodes( CLIENT_IPS_XPATH ) );
		setPasswordAuthEnabled(
			Boolean.parseBoolean(
				doc.selectSingleNode( PASSWORD_AUTH_ENABLED_XPATH ).getText() ) );
		setAccessPasswordPath(
			doc.selectSingleNode( ACCESS_PASSWORD_FILE_XPATH ).getText() );

		// external service requests and timeouts
		setESRMode(
			IAConfigFile.ESRMode.valueOf(
				doc.selectSingleNode( ESR_MODE_XPATH ).getText().toUpperCase() ) );
		// Parsed as long and checked by setRequestTimeout's assert to be positive.
		setRequestTimeout(
			Long.parseLong(
				doc.selectSingleNode( REQUEST_TIMEOUT_XPATH ).getText() ) );

		// gateways
		setAdminSsl(
			Boolean.parseBoolean(
				doc.selectSingleNode( ADMIN_SSL_XPATH ).getText() ) );
		setAdminHost( doc.selectSingleNode( ADMIN_HOST_XPATH ).getText() );
		setAdminPort(
			Integer.parseInt(
				doc.selectSingleNode( ADMIN_PORT_XPATH ).getText() ) );

		setServiceSsl(
			Boolean.parseBoolean(
				doc.selectSingleNode( SERVICE_SSL_XPATH ).getText() ) );
		
		// The service host is the only gateway value allowed to be absent; a missing attribute
		// becomes "", which satisfies setServiceHost's null-only assert.
		Node serviceHostNode = doc.selectSingleNode( SERVICE_HOST_XPATH );
		setServiceHost( serviceHostNode != null ? serviceHostNode.getText() : "" );
		// The port attribute remains required even when the host is absent.
		setServicePort(
			Integer.parseInt(
				doc.selectSingleNode( SERVICE_PORT_XPATH ).getText() ) );

		setAPClientSsl(
			Boolean.parseBoolean(
				doc.selectSingleNode( APCLIENT_SSL_XPATH ).getText() ) );
		setAPClientHost( doc.selectSingleNode( APCLIENT_HOST_XPATH ).getText() );
		setAPClientPort(
			Integer.parseInt(
				doc.selectSingleNode( APCLIENT_PORT_XPATH ).getText() ) );

		// contact
		setContactEnabled(
			Boolean.parseBoolean(
				doc.selectSingleNode( CONTACT_ENABLED_XPATH ).getText() ) );
		// Contact fields are required and read even when contactEnabled is false.
		setContactTo( doc.selectSingleNode( CONTACT_TO_XPATH ).getText() );
		setContactFrom( doc.selectSingleNode( CONTACT_FROM_XPATH ).getText() );
		setContactSubject( doc.selectSingleNode( CONTACT_SUBJECT_XPATH ).getText() );
		setSmtpHost( doc.selectSingleNode( SMTP_HOST_XPATH ).getText() );
		setSmtpPort(
			Integer.parseInt(
				doc.selectSingleNode( SMTP_PORT_XPATH ).getText() ) );

		// service configs
		setServiceConfigsDir( doc.selectSingleNode( SERVICE_CONFIGS_DIR_XPATH ).getText() );
		// Last read; once the constructor returns, every list field is non-null.
		setServiceConfigPaths( doc.selectNodes( SERVICE_CONFIG_PATHS_XPATH ) );
	}
	
	/**
	 * Returns early when there is no proxy-config element, leaving all proxy fields at their
	 * defaults. Otherwise the enabled flag, host and port are required, and each of the three
	 * authentication values is set only if its element exists.
	 */
	private void readProxyConfig(Document doc) {
		if ( doc.selectSingleNode( PROXY_CONFIG_XPATH ) == null ) {
			return;
		}
		
		// Parsed with Boolean.parseBoolean, so a missing proxy-enabled element inside proxy-config
		// throws NullPointerException, but a value such as "1" reads as false.
		setProxyEnabled(
			Boolean.parseBoolean(
				doc.selectSingleNode( PROXY_CONFIG_PROXY_ENABLED_XPATH ).getText() ) );
		setProxyHost( doc.selectSingleNode( PROXY_CONFIG_HOST_XPATH ).getText() );
		setProxyPort(
			Integer.parseInt(
				doc.selectSingleNode( PROXY_CONFIG_PORT_XPATH ).getText() ) );
		
		// Optional element; the public setter trims the text before storing it.
		Node usernameNode = doc.selectSingleNode( PROXY_CONFIG_AUTH_USERNAME_XPATH );
		if ( usernameNode != null ) {
			setProxyUsername( usernameNode.getText() );
		}
		
		Node passwordNode = doc.selectSingleNode( PROXY_CONFIG_AUTH_PASSWORD_PATH_XPATH );
		if ( passwordNode != null ) {
			setProxyPasswordPath( passwordNode.getText() );
		}
		
		Node ntlmDomainNode = doc.selectSingleNode( PROXY_CONFIG_AUTH_NTLM_DOMAIN_XPATH );
		if ( ntlmDomainNode != null ) {
			setProxyNtlmDomain( ntlmDomainNode.getText() );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getWSUser() {
		return wsUser;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getWSPasswordPath() {
		return wsPasswordPath;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getWSCompany() {
		return wsCompany;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getHeartbeatInterval() {
		return heartbeatInterval;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Iterator<String> getPrimaryServerUrls() {
		// The list is unmodifiable, so remove on this iterator throws
		// UnsupportedOperationException.
		return primaryServerUrls.iterator();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Iterator<String> getSecondaryServerUrls() {
		return secondaryServerUrls.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPrimaryRetryAttempts() {
		return primaryRetryAttempts;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getRecoveryInterval() {
		return recoveryInterval;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getApxmlExchangeInterval() {
		return apxmlExchangeInterval;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getApxmlExchangeSize() {
		return apxmlExchangeSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isIPAuthEnabled() {
		return ipAuthEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<String> getClientIPs() {
		return clientIPs.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPasswordAuthEnabled() {
		return passwordAuthEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAccessPasswordPath() {
		return accessPasswordPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAConfigFile.ESRMode getESRMode() {
		// Never null after construction, because setESRMode asserts non-null and valueOf either
		// returns a constant or throws.
		return esrMode;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getAdminSsl() {
		return adminSsl;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAdminHost() {
		return adminHost;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getAdminPort() {
		return adminPort;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getServiceSsl() {
		return serviceSsl;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getServiceHost() {
		// Returns "" when the service-gateway host attribute was absent.
		return serviceHost;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getServicePort() {
		return servicePort;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getAPClientSsl() {
		return apclientSsl;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAPClientHost() {
		return apclientHost;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getAPClientPort() {
		return apclientPort;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getContactEnabled() {
		return contactEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContactTo() {
		return contactTo;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContactFrom() {
		return contactFrom;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContactSubject() {
		return contactSubject;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSmtpPort() {
		return smtpPort;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getServiceConfigsDir() {
		return serviceConfigsDir;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<String> getServiceConfigPaths() {
		return serviceConfigPaths.iterator();
	}

	/**
	 * Asserts run only when assertions are enabled; without them, any string is stored. The trim
	 * check rejects leading or trailing whitespace: " abc" has length 4 but trims to 3.
	 */
	private void setId(String id) {
		assert id != null;
		assert id.trim().length() == id.length(); // no extra characters
		this.id = id;
	}

	private void setWSUser(String wsUser) {
		assert wsUser != null;
		assert wsUser.trim().length() == wsUser.length(); // no extra characters
		this.wsUser = wsUser;
	}

	private void setWSPasswordPath(String wsPasswordPath) {
		assert wsPasswordPath != null;
		assert wsPasswordPath.trim().length() == wsPasswordPath.length(); // no extra characters
		this.wsPasswordPath = wsPasswordPath;
	}

	private void setWSCompany(String wsCompany) {
		assert wsCompany != null;
		assert wsCompany.trim().length() == wsCompany.length(); // no extra characters
		this.wsCompany = wsCompany;
	}

	private void setHeartbeatInterval(long heartbeatInterval) {
		// Must be strictly positive, while setRecoveryInterval below also accepts zero.
		assert heartbeatInterval > 0;
		this.heartbeatInterval = heartbeatInterval;
	}

	/**
	 * Builds a fresh list each call, copying node texts in document order. Blank text such as "  "
	 * fails the second assert. An empty node list yields an empty list.
	 */
	private void setPrimaryServerUrls(List nodes) {
		assert nodes != null;
		this.primaryServerUrls = new ArrayList<String>();
		
		for ( Node node : (List<Node>) nodes )
		{
			assert node.getText() != null;
			assert node.getText().trim().length() > 0;
			this.primaryServerUrls.add( node.getText() );
		}
		
		// Wrapping only after filling lets the loop add to the ArrayList; afterwards no caller can
		// change the list.
		this.primaryServerUrls = Collections.unmodifiableList( this.primaryServerUrls );
	}
	
	private void setSecondaryServerUrls(List nodes) {
		assert nodes != null;
		this.secondaryServerUrls = new ArrayList<String>();
		
		for ( Node node : (List<Node>) nodes )
		{
			assert node.getText() != null;
			assert node.getText().trim().length() > 0;
			this.secondaryServerUrls.add( node.getText() );
		}
		
		this.secondaryServerUrls = Collections.unmodifiableList( this.secondaryServerUrls );
	}

	private void setPrimaryRetryAttempts(int primaryRetryAttempts) {
		// Zero is accepted, while negative counts fail the assert.
		assert primaryRetryAttempts >= 0;
		this.primaryRetryAttempts = primaryRetryAttempts;
	}
	
	private void setRecoveryInterval(long recoveryInterval) {
		assert recoveryInterval >= 0;
		this.recoveryInterval = recoveryInterval;
	}

	private void setApxmlExchangeInterval(long apxmlExchangeInterval) {
		assert apxmlExchangeInterval > 0;
		this.apxmlExchangeInterval = apxmlExchangeInterval;
	}
	
	private void setApxmlExchangeSize(int apxmlExchangeSize) {
		assert apxmlExchangeSize > 0;
		this.apxmlExchangeSize = apxmlExchangeSize;
	}

	private void setIPAuthEnabled(boolean ipAuthEnabled) {
		this.ipAuthEnabled = ipAuthEnabled;
	}

	private void setClientIPs(List nodes) {
		assert nodes != null;
		this.clientIPs = new ArrayList<String>();
		
		for ( Node node : (List<Node>) nodes )
		{
			assert node.getText() != null;
			assert node.getText().trim().length() > 0;
			this.clientIPs.add( node.getText() );
		}
		
		// Same wrapping as the server URL lists, so getClientIPs cannot be used to alter the
		// stored addresses.
		this.clientIPs = Collections.unmodifiableList( clientIPs );
	}

	private void setPasswordAuthEnabled(boolean passwordAuthEnabled) {
		this.passwordAuthEnabled = passwordAuthEnabled;
	}

	private void setAccessPasswordPath(String accessPasswordPath) {
		assert accessPasswordPath != null;
		assert accessPasswordPath.trim().length() == accessPasswordPath.length(); // no extra characters		
		this.accessPasswordPath = accessPasswordPath;
	}
	
	private void setESRMode(IAConfigFile.ESRMode esrMode) {
		assert esrMode != null;
		this.esrMode = esrMode;
	}
	
	/**
	 * Strictly positive, like the heartbeat and exchange intervals.
	 */
	private void setRequestTimeout(long requestTimeout) {
		assert requestTimeout > 0;
		this.requestTimeout = requestTimeout;
	}

	private void setAdminSsl(boolean adminSsl) {
		this.adminSsl = adminSsl;
	}

	private void setAdminHost(String adminHost) {
		assert adminHost != null;
		assert adminHost.trim().length() > 0;
		this.adminHost = adminHost;
	}

	/**
	 * Port range is 0 to 65535 inclusive, so 0 passes.
	 */
	private void setAdminPort(int adminPort) {
		assert adminPort >= 0;
		assert adminPort <= 65535;
		this.adminPort = adminPort;
	}

	private void setServiceSsl(boolean serviceSsl) {
		this.serviceSsl = serviceSsl;
	}

	/**
	 * Only null is rejected, unlike the admin and apclient hosts, because the constructor passes
	 * "" when the attribute is missing.
	 */
	private void setServiceHost(String serviceHost) {
		assert serviceHost != null;
		this.serviceHost = serviceHost;
	}

	private void setServicePort(int servicePort) {
		assert servicePort >= 0;
		assert servicePort <= 65535;
		this.servicePort = servicePort;
	}

	private void setAPClientSsl(boolean apclientSsl) {
		this.apclientSsl = apclientSsl;
	}

	private void setAPClientHost(String apclientHost) {
		assert apclientHost != null;
		assert apclientHost.trim().length() > 0;
		this.apclientHost = apclientHost;
	}

	private void setAPClientPort(int apclientPort) {
		assert apclientPort >= 0;
		assert apclientPort <= 65535;
		this.apclientPort = apclientPort;
	}

	private void setContactEnabled(boolean contactEnabled) {
		this.contactEnabled = contactEnabled;
	}

	private void setContactTo(String contactTo) {
		assert contactTo != null;
		assert contactTo.trim().length() > 0;
		this.contactTo = contactTo;
	}

	private void setContactFrom(String contactFrom) {
		assert contactFrom != null;
		assert contactFrom.trim().length() > 0;
		this.contactFrom = contactFrom;
	}

	/**
	 * The subject may be empty or whitespace, unlike the to and from addresses.
	 */
	private void setContactSubject(String contactSubject) {
		assert contactSubject != null;
		this.contactSubject = contactSubject;
	}

	private void setSmtpHost(String smtpHost) {
		assert smtpHost != null;
		assert smtpHost.trim().length() > 0;
		this.smtpHost = smtpHost;
	}

	private void setSmtpPort(int smtpPort) {
		assert smtpPort >= 0;
		assert smtpPort <= 65535;
		this.smtpPort = smtpPort;
	}

	private void setServiceConfigsDir(String serviceConfigsDir) {
		assert serviceConfigsDir != null;
		assert serviceConfigsDir.trim().length() > 0;
		this.serviceConfigsDir = serviceConfigsDir;
	}

	private void setServiceConfigPaths(List nodes) {
		assert nodes != null;
		this.serviceConfigPaths = new ArrayList<String>();
		
		for ( Node node : (List<Node>) nodes )
		{
			assert node.getText() != null;
			assert node.getText().trim().length() > 0;
			this.serviceConfigPaths.add( node.getText() );
		}
		
		this.serviceConfigPaths = Collections.unmodifiableList( this.serviceConfigPaths );
	}

	/**
	 * {@inheritDoc}
	 */
	public long getOutboundQueueThreshold() {
		return this.outboundQueueThreshold;
	}	
	/**
	 * {@inheritDoc}
	 */
	public int getOutboundQueuePollingInterval() {
		return this.outboundQueuePollingInterval;
	}
	
	/**
	 * No range check: zero or negative thresholds are stored as given.
	 */
	private void setOutboundQueueThreshold(long outboundQueueThreshold) {
		this.outboundQueueThreshold = outboundQueueThreshold;
	}
	
	private void setOutboundQueuePollingInterval(int outboundQueuePollingInterval) {
		this.outboundQueuePollingInterval = outboundQueuePollingInterval;
	}

	/**
	 * False when the file had no proxy-config element, because the flag then keeps its default.
	 */
	public boolean isProxyEnabled() {
		return this.proxyEnabled;
	}
	
	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}
	
	public String getProxyHost() {
		return this.proxyHost;
	}
	
	/**
	 * Public and callable after construction; stores trimmed text, for example "  host " becomes
	 * "host", and maps null to "".
	 */
	public void setProxyHost(String proxyHost) {
		if (proxyHost == null) {
			this.proxyHost = "";
			return;
		}
		this.proxyHost = proxyHost.trim();
	}

	public int getProxyPort() {
		return this.proxyPort;
	}
	
	/**
	 * Stores the port without the 0 to 65535 check applied to the gateway ports.
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	public String getProxyUsername() {
		return this.proxyUsername;
	}
	
	public void setProxyUsername(String proxyUsername) {
		if (proxyUsername == null) {
			this.proxyUsername = "";
			return;
		}
		this.proxyUsername = proxyUsername.trim();
	}
	
	public String getProxyPasswordPath() {
		return this.proxyPasswordPath;
	}
	
	/**
	 * Null leaves the current value unchanged, whereas the username, host and NTLM domain setters
	 * store "" for null.
	 */
	public void setProxyPasswordPath(String proxyPasswordPath) {
		if (proxyPasswordPath == null) {
			return;
		}
		this.proxyPasswordPath = proxyPasswordPath.trim();
	}
	
	public String getProxyNtlmDomain() {
		return this.proxyNtlmDomain;
	}
	
	/**
	 * Trims like the other proxy setters; null becomes "".
	 */
	public void setProxyNtlmDomain(String proxyNtlmDomain) {
		if (proxyNtlmDomain == null) {
			this.proxyNtlmDomain = "";
			return;
		}
		this.proxyNtlmDomain = proxyNtlmDomain.trim();
	}

}
