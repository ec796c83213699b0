package com.telviro.integrationagent.script.api;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.security.SymmetricCipherException;
import com.telviro.integrationagent.services.GlobalService;

import org.apache.log4j.Logger;

/**
 * This interface represents the API available to Integration Agent scripting
 * elements.  A single instance of ServiceAPI is provided to script elements.
 */
public interface ServiceAPI 
{
	/**
	 * Name of the object used to obtain a reference to ServiceAPI from the 
	 * scripting API 
	 */
	public static final String NAME = "ServiceAPI";
	
	/**
	 * Get the Logger for emitting log messages.
	 * 
	 * @return The Logger instance for the service
	 */
	public Logger getLogger();

	/**
	 * Get the configuration data for this service.
	 * 
	 * @return The Service component for this service
	 */
	public GlobalService getConfiguration();
	
	/**
	 * Creates an APXML message instance.
	 * 
	 * @return An instance of an APXML message. The APXML message is initialized
	 *         to valid initial conditions for a new APXML message object.
	 */
	public APXMLMessage createAPXML();
	
	/**
	 * Sends a message to the TelviRo server on this Integration Agent
	 * instance.
	 * 
	 * @param 	apxml	The APXML message to send to TelviRo.
	 * @throws 	Exception	An error occurred on sending the message.
	 */
	public void sendAPXML(APXMLMessage apxml) throws Exception;

	/**
	 * Sends a message to an Integration Agent on this system.
     * 
     * @param   apxml       The APXML message to send.
	 * @param 	domain		The domain of the destination service.
	 * @param 	serviceName	The name of the destination service.
	 * @throws 	Exception	An error occurred on sending the message.
	 */
	public void sendAPXML(APXMLMessage apxml, String domain, String serviceName) throws Exception;
	
	/**
	 * Allocate and prepare an IntegrationServiceRequest object for making a
	 * request to another Integration Service.
	 * 
	 * @return The IntegrationServiceRequest instance, fully prepared for use.
	 */
	public IntegrationServiceRequest createIntegrationServiceRequest();
	
	/**
	 * Decrypt the given ciphertext.
	 * 
	 * @param encryptedString The input ciphertext to be decrypted.
	 * @return The plain text
	 * @throws SymmetricCipherException if an error occurs while
	 * trying to obtain the cipher key or trying to decrypt the
	 * input.
	 */
	public String decrypt(String encryptedString) throws SymmetricCipherException;
}
