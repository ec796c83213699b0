package com.telviro.integrationagent.xml;

import com.telviro.integrationagent.authentication.Authenticator;

import java.net.URI;
import java.util.Iterator;

/**
 * Response for the XML DisplaySettings command.
 */
public interface DisplaySettingsResponse {
	/**
	 * Returns the configuration parameter which specifies the location of this file.
	 * 
	 * @return Configuration parameter which specifies the location of this file.
	 */
	URI getConfigFile();
	
	/**
	 * Returns the identifier uniquely identifying this Integration Agent instance.
	 * 
	 * @return The identifier uniquely identifying this Integration Agent instance.
	 */
	String getId();
	
	/**
	 * Returns the company name.
	 * 
	 * @return The company name.
	 */
	String getCompanyName();
	
	/**
	 * Returns the Transplant web services user name.
	 * 
	 * @return The Transplant web services user name. 
	 */
	String getWebServicesUserName();
	
	/**
	 * Returns the Transplant web services password. 
	 * 
	 * @return The Transplant web services password. 
	 */
	String getWebServicesPassword();	
	
	/**
	 * Returns the primary server URLs the client tries to connect to.
	 * 
	 * @return The primary server URLs.
	 */
	Iterator<URI> getPrimaryServerUrls();
	
	/**
	 * Returns the secondary server URLs the client tries to connect to.
	 * 
	 * @return The secondary server URLs.
	 */
	Iterator<URI> getSecondaryServerUrls();
	
	/**
	 * Returns the client's authenticator.
	 * 
	 * @return The client's authenticator.
	 */
	Authenticator getClientAuthenticator();
	
	/**
	 * Returns the interval between consecutive heartbeat requests.
	 * 
	 * @return The interval between consecutive heartbeat requests.
	 */
	long getHeartbeatInterval();
	
	/**
	 * Returns the amount of time a thread waits for a response from a server.
	 * 
	 * @return The time a thread waits for a response from a server.
	 */
	long getRequestTimeout();
	
	/**
	 * Returns the URL of the Integration Agent admin console.
	 * 
	 * @return The URL of the Integration Agent admin console.
	 */
	URI getAdminUrl();
	
	/**
	 * Returns the URL for the service status page.
	 * 
	 * @return The URL for the service status page.
	 */
	URI getServiceUrl();
	
	/**
	 * Returns a flag indicating whether support contact information is enabled.
	 * 
	 * @return A flag indicating whether support contact information is enabled.
	 */
	boolean getContactEnabled();
	
	/**
	 * Returns the email address to contact (To) if support contact information
	 * is enabled.
	 * 
	 * @return The email address to contact (To) if support contact information
	 * is enabled.
	 */
	String getContactTo();
	
	/**
	 * Returns the email address of the contact (From) if support contact
	 * information is enabled.
	 * 
	 * @return The email address of the contact (From) if support contact
	 * information is enabled.
	 */
	String getContactFrom();
	
	/**
	 * Returns the subject of the email to send to the contact (Subject)
	 * if support contact information is enabled.
	 * 
	 * @return The subject of the email address to send to the contact (Subject)
	 * if support contact information is enabled.
	 */
	String getContactSubject();
	
	/**
	 * Returns the SMTP server address to use when sending contact information
	 * if support contact information is enabled.
	 * 
	 * @return The SMTP server address to use when sending contact information
	 * if support contact information is enabled.
	 */
	URI getSmtpUrl();
	
	/**
	 * An iterator over the URIs of all of the service configuration files.
	 * 
	 * @return Iterator over the URIs of all of the service configuration files.
	 */
	Iterator<URI> getServiceConfigFiles();	
}
