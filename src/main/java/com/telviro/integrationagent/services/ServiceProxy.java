package com.telviro.integrationagent.services;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.ServiceCancellationException;
import com.telviro.integrationagent.exceptions.ServiceInterruptedException;
import com.telviro.integrationagent.exceptions.ServiceInvocationException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;
import com.telviro.integrationagent.exceptions.ServiceStateException;
import com.telviro.integrationagent.exceptions.ServiceTimeoutException;

import java.net.URI;
import java.util.Properties;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Logger;
import org.mule.providers.http.HttpResponse;
import org.mule.umo.Invocation;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOMessage;

/**
 * Defines interface for custom Mule components proxy implementation.
 * Manages service runtime and treats it as a managed resource.
 */
public interface ServiceProxy {
    /**
     * Returns unique identifier of service assigned at configuration stage. 
     * @return Identifier of service
     */
    public String getId();
    
    /**
     * Returns name of the domain this service belongs to.
     * @return Name of the domain
     */
    public String getDomain();

    /**
     * Returns name of service assigned in service configuration file.
     * @return Name of service 
     */
    public String getName();
    
    /**
     * Returns service URL.
     * @return Service URL
     */
    public URI getUrl();
    
    /**
     * Returns configuration of service.
     * @return Confguration of service
     */
    public ServiceConfig getConfig();
    
    /**
     * Returns implementation of service.
     * @return Implementation of service;
     */
    public Object getImplementation();
    
    /**
     * Returns Mule UMO-component of service.
     * @return Mule component of service
     */
    public UMOComponent getComponent();
    
    /**
     * Returns current runtime state of the service.
     * @return Service runtime state
     */
    public RuntimeState getRuntimeState();
    
    /**
     * Starts the service in run time.
     */
    public void startup();
    
    /**
     * Suspends the service.
     * @param force If true, the service should be stopped immediately. 
     * Otherwise, it should be stopped only after all active tasks are handled
     * @return True if service was successfully suspended or false otherwise.
     * @throws ServiceStateChangeException
     */
    public boolean suspend(boolean force) throws ServiceStateChangeException;
    
    /**
     * Resumes the service
     * @return True if service was successfully resumed or false otherwise.
     * @throws ServiceStateChangeException
     */
    public boolean resume() throws ServiceStateChangeException;
    
    /**
     * Shuts down the service.
     * Blocking modes are ignored. 
     * @return True if service was successfully shutdown or false otherwise.
     */
    public boolean shutdown();
    
    /**
     * Process service request.
     * @param invocation Current service request contained in Mule Invocation
     * @return Mule message
     * @throws ServiceStateException 
     * @throws ServiceCancellationException 
     * @throws ServiceTimeoutException 
     * @throws ServiceInterruptedException
     * @throws ServiceInvocationException
     */
    public UMOMessage processRequest(Invocation invocation) throws ServiceStateException,
    		ServiceCancellationException, ServiceTimeoutException,
    		ServiceInterruptedException, ServiceInvocationException;
    
    /**
     * Returns current statistics for the service.
     * @return Service statistics
     * @throws Exception 
     */
    public ServiceStats getStats() throws Exception;
    
    /**
     * Returns service logger object.
     * @return Logger object of this service.
     */
    public Logger getLogger();
    
    /**
     * Sends APXML to the service.
     * @param apxml APXML to send.
     * @throws Exception 
     */
    public void sendToService(APXMLMessage apxml) throws Exception;

    /**
     * Sends an HTTP request to the service.
     * @param request Request properties used to build HTTP request.
     * @param waitForResponse If true, response will be returned
     * @return If waitForResponse=TRUE response from the service is returned or nothing otherwise.
     * @throws Exception if HTTP request fails
     */
    public Object sendToService(Properties request, boolean waitForResponse) throws Exception;

    /**
     * Sends APXML to AP.
     * @param apxml APXML to send.
     * @throws Exception 
     */
    public void sendToAP(APXMLMessage apxml) throws Exception;

    /**
     * Sends response to HTTP request previously built with the application data.
     * @param message Message with application data
     * @param response HTTP response
     */
    public void sendResponse(ActiveMQObjectMessage message, HttpResponse response) throws Exception;

    /**
     * Constructs APXML from the service configuration ('Domain'), action ('Action' and 'Sub-Action' in UI)
     * and user-specified data map entries. 
     * @param params Names of the data map entries.
     * @return APXML constructed.
     */
    public APXMLMessage applyDataMap(String[] params);
    
    /**
     * Unlike applyDataMap, which returns a newly built message, this returns nothing. Any effect
     * lands on the passed APXMLMessage or elsewhere, so callers keep using their own message after
     * the call.
     */
    public void applyConstants(APXMLMessage apxml);
}
