package com.telviro.integrationagent.script.api;

import com.telviro.integrationagent.ServicesManager;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.security.EncryptionUtils;
import com.telviro.integrationagent.security.SymmetricCipherException;
import com.telviro.integrationagent.services.GlobalService;
import com.telviro.integrationagent.services.GlobalServicePool;
import com.telviro.integrationagent.services.ServiceProxy;

import org.apache.log4j.Logger;

/**
 * The implementation class for the ServiceAPI interface.
 */
public class ServiceAPIImpl implements ServiceAPI
{
	//--------------------------------------------------------------------------
	// Private Member Variables
	//--------------------------------------------------------------------------
	
	/**
	 * The logger for this IntegrationAgent
	 */
    private Logger logger;
    
    /**
     * The services manager for this IA
     */
    private ServicesManager servicesManager;
    
    /**
     * The service proxy for this IA
     */
    private ServiceProxy proxy;
    
    /**
     * The Global Service pool for this IA
     */
    private GlobalServicePool servicePool;
    
    
    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------
    
    /**
     * Default constructor for the service API.
     */
    public ServiceAPIImpl()
    {
    }
    
    
    /**
     * Set the logger for this service.
     * 
     * @param logger Must not be null
     */
    public void setLogger(Logger logger)
    {
        if (logger == null)
        {
            throw new NullArgumentException( "logger" );
        }
        
        this.logger = logger;
    }
    
    /**
     * Set the proxy for this service.
     * 
     * @param proxy Must not be null
     */
    public void setProxy(ServiceProxy proxy)
    {
        if (proxy == null)
        {
            throw new NullArgumentException( "proxy" );
        }
        
        this.proxy = proxy;
    }

    /**
     * Set the global service pool
     * 
     * @param servicePool Must not be null.
     */
    public void setServicePool(GlobalServicePool servicePool)
    {
        if (servicePool == null)
        {
            throw new NullArgumentException( "servicePool" );
        }

        this.servicePool = servicePool;        
    }

    
	///////////////////////////////////////////////////////////////////
	//
	//	ServiceAPI interface methods
	//
	///////////////////////////////////////////////////////////////////
	
    /**
     * @see com.telviro.integrationagent.script.api.ServiceAPI#getLogger()
     */
    public Logger getLogger() 
    {
        if (logger == null)
        {
            throw new UnsetEntityException( "logger" );
        }
        
        return logger;
    }

    /**
     * @see com.telviro.integrationagent.script.api.ServiceAPI#getConfiguration()
     */
    public GlobalService getConfiguration() 
    {
        GlobalServicePool gsp = getServicePool();
        return gsp.getService( null, proxy.getDomain(), proxy.getName() );
    }
    
    /**
	 * @see com.telviro.integrationagent.script.api.ServiceAPI#createAPXML()
	 */
    public APXMLMessage createAPXML() 
    {
    	return new APXMLMessageImpl();
    }

    /**
	 * @see com.telviro.integrationagent.script.api.ServiceAPI#sendAPXML(APXMLMessage)
	 */
    public void sendAPXML(APXMLMessage apxml) throws Exception
    {
        getProxy().sendToAP( apxml );
    }

	/**
	 * @see com.telviro.integrationagent.script.api.ServiceAPI#sendAPXML(APXMLMessage, String, String)
	 */
    public void sendAPXML(APXMLMessage apxml, String domain, String serviceName)
                        throws Exception 
	{
        apxml.setToken( "apia_source", "integration: " + getProxy().getId() );
        getServicesManager().getProxy(domain, serviceName).sendToService( apxml );
    }


    /**
	 * @see com.telviro.integrationagent.script.api.ServiceAPI#createIntegrationServiceRequest()
	 */
    public IntegrationServiceRequest createIntegrationServiceRequest()
    {
        final IntegrationServiceRequestImpl isr
            = new IntegrationServiceRequestImpl( getServicePool() );
        
        isr.setLogger( getLogger().getName() );
        
        return isr;
    }


    /**
     * @see com.telviro.integrationagent.script.api.ServiceAPI#decrypt(java.lang.String)
     */
    public String decrypt(String encryptedString) throws SymmetricCipherException
    {
    	if (encryptedString == null)
    	{
    		throw new NullArgumentException( "encryptedString" );
    	}
    	
    	return EncryptionUtils.decrypt( encryptedString );
    }

    
    //--------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------

    private ServiceProxy getProxy() 
    {
        if (proxy == null)
        {
            throw new UnsetEntityException( "proxy" );
        }
        
    	return proxy;
    }
    
    /**
     * Set the services manager for this IntegrationAgent
     * 
     * @param servicesManager The services manager
     */
    public void setServicesManager(ServicesManager servicesManager)
    {
        this.servicesManager = servicesManager;
    }
    
    /**
     * Get the services manager for this IntegrationAgent
     * 
     * @return The services manager for this IntegrationAgent
     */
    private ServicesManager getServicesManager()
    {
        return servicesManager;
    }
    
    /**
     * Get the Global Service Pool for this IA service.
     * 
     * @return The Global Service Pool for this IA service.
     */
    private GlobalServicePool getServicePool()
    {
        if (servicePool == null)
        {
            throw new UnsetEntityException( "servicePool" );
        }

        return servicePool;
    }
}
