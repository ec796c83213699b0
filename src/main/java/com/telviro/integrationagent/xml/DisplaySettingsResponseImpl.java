package com.telviro.integrationagent.xml;

import com.telviro.integrationagent.authentication.Authenticator;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable holder that is filled through setters and read through the DisplaySettingsResponse
 * getters. Nothing is required at construction. Until a setter runs, the object getters return
 * null, the long getters return 0 and getContactEnabled returns false. Most setters reject null
 * with NullArgumentException.
 */
public class DisplaySettingsResponseImpl implements DisplaySettingsResponse {
	/**
	 * The URI of the configuration file.
	 */
	private URI configFile;
	
	/**
	 * Unique id of this Integration Agent instance.
	 */
	private String id;
	
	/**
	 * URLs for the primary servers.
	 */
	private List<URI> primaryServerUrls;
	
	/**
	 * URLs for the secondary servers.
	 */
	private List<URI> secondaryServerUrls;
	
	/**
	 * The authenticator the client supports for the server.
	 */
	private Authenticator clientAuthenticator;
	
	/**
	 * The interval between consecutive heartbeat requests.
	 */
	private long heartbeatInterval;
	
	/**
	 * The amount of time a thread waits for a response from a server.
	 */
	private long requestTimeout;
	
	/**
	 * Web URL for the administration pages.
	 */
	private URI adminUrl;
	
	/**
	 * Web URL for the service status pages.
	 */
	private URI serviceUrl;
	
	/**
	 * Flag indicating whether support contact information is enabled.
	 */
	private boolean contactEnabled;
	
	/**
	 * Email address to contact (To) if support information is enabled.
	 */
	private String contactTo;
	
	/**
	 * Email address of the contact (From) if support information is enabled.
	 */
	private String contactFrom;
	
	/**
	 * Subject of the email to send to the contact (Subject) if support
	 * contact information is enabled.
	 */
	private String contactSubject;
	
	/**
	 * SMTP server to use when sending contact information if support
	 * information and SMTP are enabled.
	 */
	private URI smtpUrl;
	
	/**
	 * The company name.
	 */
	private String companyName;

	/**
	 * The Transplant web services user name. 
	 */
	private String webServicesUserName;

	/**
	 * The Transplant web services password. 
	 */
	private String webServicesPassword;
	
	/**
	 * The URIs of the service configuration files.
	 */
	private List<URI> serviceConfigFiles;

	public void setConfigFile(URI configFile) {
		if(configFile == null)
			throw new NullArgumentException("configFile");
		
		this.configFile = configFile;
	}
	
	public void setId(String id) {
		if(id == null)
			throw new NullArgumentException("id");
		
		this.id = id;
	}
	
	public void setCompanyName(String companyName) {
		if(companyName == null)
			throw new NullArgumentException("companyName");
		
		this.companyName = companyName;
	}
	
	public void setWebServicesUserName(String webServicesUserName) {
		if(webServicesUserName == null)
			throw new NullArgumentException("webServicesUserName");
		
		this.webServicesUserName = webServicesUserName;
	}
	
	public void setWebServicesPassword(String webServicesPassword) {
		if(webServicesPassword == null)
			throw new NullArgumentException("webServicesPassword");
		
		this.webServicesPassword = webServicesPassword;
	}
	
	public void setClientAuthenticator(Authenticator clientAuthenticator) {
		if(clientAuthenticator == null)
			throw new NullArgumentException("clientAuthenticator");
		
		this.clientAuthenticator = clientAuthenticator;
	}
	
	/**
	 * No range or unit check is made; any long, including zero or a negative value, is stored.
	 */
	public void setHeartbeatInterval(long heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}
	
	/**
	 * As with the heartbeat interval, the value is stored unchecked.
	 */
	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	
	public void setAdminUrl(URI adminUrl) {
		if(adminUrl == null) 
			throw new NullArgumentException("adminUrl");
		
		this.adminUrl = adminUrl;
	}
	
	public void setServiceUrl(URI serviceUrl) {
		if(serviceUrl == null) 
			throw new NullArgumentException("serviceUrl");
		
		this.serviceUrl = serviceUrl;
	}
	
	/**
	 * This flag is stored independently of the contact fields. Setting it to true does not require
	 * contactTo, contactFrom, contactSubject or smtpUrl to have been set.
	 */
	public void setContactEnabled(boolean contactEnabled) {
		this.contactEnabled = contactEnabled;
	}
	
	public void setContactTo(String contactTo) {
		if(contactTo == null) 
			throw new NullArgumentException("contactTo");
		
		this.contactTo = contactTo;
	}
	
	public void setContactFrom(String contactFrom) {
		if(contactFrom == null) 
			throw new NullArgumentException("contactFrom");
		
		this.contactFrom = contactFrom;
	}
	
	public void setContactSubject(String contactSubject) {
		if(contactSubject == null) 
			throw new NullArgumentException("contactSubject");
		
		this.contactSubject = contactSubject;
	}
	
	public void setSmtpUrl(URI smtpUrl) {
		if(smtpUrl == null) 
			throw new NullArgumentException("smtpUrl");
		this.smtpUrl = smtpUrl;
	}

	/**
	 * Copies the URIs of the service configuration files into an
	 * unmodifiable list.
	 * 
	 * @param iter The URIs of the service configuration files.
	 */
	public void setServiceConfigFiles(Iterator<URI> iter) {
		// The caller's iterator is drained here and its elements are placed in a new list, so
		// later changes to the source do not show through. A null element stops the copy with
		// NullArgumentException.
		if(iter == null)
			throw new NullArgumentException("iter");
		
		serviceConfigFiles = new ArrayList<URI>();
		while(iter.hasNext()) {
			URI file = iter.next();
			if(file == null) throw new NullArgumentException("file");
			serviceConfigFiles.add(file);
		}
		// The list is wrapped as unmodifiable, so iterators handed out by getServiceConfigFiles
		// throw UnsupportedOperationException on remove.
		serviceConfigFiles = Collections.unmodifiableList(serviceConfigFiles);
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getConfigFile()
	 */
	public URI getConfigFile() {
		return configFile;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getId()
	 */
	public String getId() {
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getClientAuthenticator()
	 */
	public Authenticator getClientAuthenticator() {
		return clientAuthenticator;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getHeartbeatInterval()
	 */
	public long getHeartbeatInterval() {
		return heartbeatInterval;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getRequestTimeout()
	 */
	public long getRequestTimeout() {
		return requestTimeout;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getAdminUrl()
	 */
	public URI getAdminUrl() {
		return adminUrl;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getServiceUrl()
	 */
	public URI getServiceUrl() {
		return serviceUrl;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getContactEnabled()
	 */
	public boolean getContactEnabled() {
		return contactEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getContactTo()
	 */
	public String getContactTo() {
		return contactTo;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getContactFrom()
	 */
	public String getContactFrom() {
		return contactFrom;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getContactSubject()
	 */
	public String getContactSubject() {
		return contactSubject;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getSmtpUrl()
	 */
	public URI getSmtpUrl() {
		return smtpUrl;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getServiceConfigFiles()
	 */
	public Iterator<URI> getServiceConfigFiles() {
		// Each call returns a fresh iterator that starts at the first file. setServiceConfigFiles
		// must have run first, because the list is null until then.
		return serviceConfigFiles.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getCompanyName()
	 */
	public String getCompanyName() {
		return companyName;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getWebServicesUserName()
	 */
	public String getWebServicesUserName() {
		return webServicesUserName;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getWebServicesPassword()
	 */
	public String getWebServicesPassword() {
		return webServicesPassword;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getPrimaryServerUrls()
	 */
	public Iterator<URI> getPrimaryServerUrls() {
		return primaryServerUrls.iterator();
	}
	
	/**
	 * Sets the primary server URLs.
	 * @param primaryServerUrls the primary server URLs.
	 */
	public void setPrimaryServerUrls(Iterator<URI> primaryServerUrls) {
		// The URLs are copied, so the reply to the admin command line carries the URLs themselves,
		// not the state of an iterator over the agent's set.
		this.primaryServerUrls = new ArrayList<URI>();
		while (primaryServerUrls.hasNext())
			this.primaryServerUrls.add(primaryServerUrls.next());
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.DisplaySettingsResponse#getSecondaryServerUrls()
	 */
	public Iterator<URI> getSecondaryServerUrls() {
		return secondaryServerUrls.iterator();
	}

	/**
	 * Sets the secondary server URLs.
	 * @param secondaryServerUrls the secondary server URLs.
	 */
	public void setSecondaryServerUrls(Iterator<URI> secondaryServerUrls) {
		// Copied as in setPrimaryServerUrls.
		this.secondaryServerUrls = new ArrayList<URI>();
		while (secondaryServerUrls.hasNext())
			this.secondaryServerUrls.add(secondaryServerUrls.next());
	}

}
