package com.telviro.integrationagent;

import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.DuplicateServiceException;
import com.telviro.integrationagent.exceptions.MultipleServicesInDomainException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.services.ServiceProxy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
 * Manages Telviro services.
 *
 */
public interface ServicesManager
{

   /**
    * The path of the custom Axis endpoint.
    */
   String CUSTOM_AXIS_ENDPOINT_PATH = "/custom";


   /**
    * Add a new service to the services manager.
    * 
    * @param config
    *           the service configuration
    * @param commonCodeUrl
    *           the location of the service's common code
    * @return the new service proxy
    * @throws DuplicateServiceException
    *            when the service is already registered
    * @throws ServiceCreationException
    *            when an error occurs while the service is being created
    * @throws URISyntaxException
    *            when a URI error occurs
    * @see MuleHelper
    */
   ServiceProxy addService(ServiceConfig config, URI commonCodeUrl) throws DuplicateServiceException,
                                                                           URISyntaxException,
                                                                           ServiceCreationException;


   /**
    * Remove the specified service from the services manager.
    * 
    * @param type
    *           the service's type
    * @param name
    *           the service's name
    * @return {@code true} when the service was removed; {@code false} when the
    *         service was not registered
    * @throws ServiceRemovalException
    *            when an error occurs while the service is being removed
    */
   boolean removeService(String type, String name) throws ServiceRemovalException;


   /**
    * Get the service proxy for a service.
    * 
    * @param type
    *           the service's type
    * @param name
    *           the service's name
    * @return the corresponding service proxy
    * @throws ServiceNotFoundException
    *            if there is no service for the specified type and name
    */
   ServiceProxy getProxy(String type, String name) throws ServiceNotFoundException;


   /**
    * Get the service proxy for the service that has the given name.
    * 
    * @param name
    *           the service's name
    * @return the corresponding service proxy
    * @throws MultipleServicesInDomainException
    *            when more than one service matches the given name
    * @throws ServiceNotFoundException
    *            if there is no service for the specified name
    */
   ServiceProxy getProxy(String name) throws ServiceNotFoundException, MultipleServicesInDomainException;


   /**
    * Get an iterator for the services in the services manager.
    * 
    * @return an iterator over all service proxies
    */
   Iterator<ServiceProxy> getProxies();
}
