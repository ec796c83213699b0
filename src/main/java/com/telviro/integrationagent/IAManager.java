package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.GetStatusException;
import com.telviro.integrationagent.exceptions.IAConfigException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;
import com.telviro.integrationagent.xml.DisplaySettingsResponse;
import com.telviro.integrationagent.xml.GetStatusResponse;

import java.net.URISyntaxException;

/**
 * A service is identified by its domain and name together. The single-service methods report an
 * unknown service or a failed state change through exceptions. The "All" variants only return a
 * boolean.
 */
public interface IAManager {
	/**
    * Returns a GetStatusResponse object containing the service status for
    * all loaded services.
    * @return a GetStatusResponse object containing the status information of all loaded services
    * @throws GetStatusException if an exception occurs while loading the status
	*/
	GetStatusResponse getStatus() throws GetStatusException;
		
	/**
    * Returns the IA settings.
    * @return DisplaySettingsResponse object containing the current IA settings
	*/
	DisplaySettingsResponse displaySettings();
	
    /**
    * Suspends a service.
    * @return true on success
    * @throws ServiceNotFoundException if the specified service is not registered with the agent
    * @throws ServiceStateChangeException if an exception occurs while changing the service state
	*/
	boolean suspend(String serviceDomain, String serviceName) throws ServiceNotFoundException, ServiceStateChangeException;

    /**
     * Suspends all services multiplexing to an endpoint.
     * @return true on success
     */
	boolean suspendAll();	
    
	/**
     * Suspend a service.
     * @return true on success
     * @throws ServiceNotFoundException if the specified service is not registered with the agent
     * @throws ServiceStateChangeException if an exception occurs while changing the service state
	 */
	boolean suspendNow(String serviceDomain, String serviceName) throws ServiceNotFoundException, ServiceStateChangeException;
	
    /**
     * Suspend all services multiplexing to an endpoint.
     * @return true on success
     */
	boolean suspendAllNow();

    /**
     * Resume a service.
     * @return true on success
     * @throws ServiceNotFoundException if the specified service is not registered with the agent
     * @throws ServiceStateChangeException if an exception occurs while changing the service state
     */
	boolean resume(String serviceDomain, String serviceName) throws ServiceNotFoundException, ServiceStateChangeException;
    
	/**
     * Resume all services.
     * @return true on success
     */
	boolean resumeAll();
	
	/**
     * Reloads the IA configuration, the definition of the specified service, and re-deploys
     * that service.
     *
     * @param serviceDomain string
     * @param serviceName string
     */
	void reload(String serviceDomain, String serviceName) throws IAConfigException, ServiceNotFoundException, ServiceRemovalException, ServiceCreationException, URISyntaxException;
	
	/**
     * Reloads the IA configuration, the definitions of all loaded services, and re-deploys
     * those services.
     */
	void reloadAll() throws IAConfigException, ServiceRemovalException, ServiceCreationException, URISyntaxException;
	
    /**
     * Forces a queue purge for a single service.
     * @param serviceDomain String
     * @param serviceName String
     * @throws Exception
     */
	void purge(String serviceDomain, String serviceName) throws Exception;
    
    /**
     * Forces a queue purge for all services.
     * @throws Exception
     */
	void purgeAll() throws Exception;
}
