package com.telviro.integrationagent;

import com.telviro.integrationagent.authentication.Authenticator;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.ClassLoaderCreationException;
import com.telviro.integrationagent.exceptions.DuplicateServiceException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;
import com.telviro.integrationagent.exceptions.ImplementationCreationException;
import com.telviro.integrationagent.exceptions.InterfaceCreationException;
import com.telviro.integrationagent.exceptions.InvalidKeyValueException;
import com.telviro.integrationagent.exceptions.MultipleServicesInDomainException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.exceptions.UnexpectedFatalException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.interceptors.AuthenticationInterceptor;
import com.telviro.integrationagent.interceptors.LoggingInterceptor;
import com.telviro.integrationagent.jms.QueueManager;
import com.telviro.integrationagent.jms.RetriableJmsTransactionFactory;
import com.telviro.integrationagent.services.ConfigAware;
import com.telviro.integrationagent.services.ExceptionStrategy;
import com.telviro.integrationagent.services.GlobalServicePool;
import com.telviro.integrationagent.services.ProxyAware;
import com.telviro.integrationagent.services.RuntimeState;
import com.telviro.integrationagent.services.ServiceAxisResponseTransformer;
import com.telviro.integrationagent.services.ServiceInterceptor;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.services.ServiceProxyImpl;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.services.StubServiceImpl;
import com.telviro.integrationagent.util.StringUtils;
import com.telviro.integrationagent.util.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.mule.impl.MuleTransactionConfig;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMODescriptor;
import org.mule.umo.UMOException;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.UMOTransactionConfig;
import org.mule.umo.endpoint.UMOEndpoint;

/**
 * Manages all {@link ServiceProxy} instances in an integration agent.
 */
public class ServicesManagerImpl extends IntegrationAgentObject implements ServicesManager
	{	
	//----------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------
	
	/**
	 * Format for normal-priority service inbound queue URIs.
	 */
	private static final String NORMAL_PRIORITY_INBOUND_QUEUE = "inbound.{0}.{1}.normal";
	
	/**
	 * Format for high-priority service inbound queue URIs.
	 */
	private static final String HIGH_PRIORITY_INBOUND_QUEUE = "inbound.{0}.{1}.high";
	
	/**
	 * Prefix that turns an inbound queue name into its dead-letter queue name, e.g.
	 * "inbound.sales.crm.normal" becomes "DLQ.inbound.sales.crm.normal".
	 */
	public static final String DLQ_PREFIX = "DLQ.";
	
	//----------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------
	
	private ConcurrentHashMap<String, ServiceProxy>				proxyMap;
	/**
	 * Maps each domain to its services. A domain key exists only while its list is non-empty,
	 * because removeService drops lists that become empty. proxyMap holds the same proxies keyed
	 * by service id.
	 */
	private ConcurrentHashMap<String, List<ServiceProxy>>		proxyDomainMap;
	private GlobalServicePool									servicePool;
	private QueueManager										queueManager;
	private Authenticator										serviceAuth;
	
	//----------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public ServicesManagerImpl()
		{
		setProxyMap(new ConcurrentHashMap<String, ServiceProxy>());
		setProxyDomainMap(new ConcurrentHashMap<String, List<ServiceProxy>>());
		}

	/**
	 * Sets the value for <code>queueManager</code>.
	 * 
	 * @param value
	 *        the new value
	 * @throws NullArgumentException
	 *         thrown if <code>value</code> is <code>null</code>
	 */
	public void setQueueManager(QueueManager value)
		{
		// Null is rejected here, so getQueueManager can fail only if this setter was never called.
		if (value == null)
			{
			throw new NullArgumentException("queueManager");
			}
		
		queueManager = value;
		}

	/**
	 * Sets the value for <code>serviceAuth</code>.
	 * 
	 * @param value
	 *        the new value
	 * @throws NullArgumentException
	 *         thrown if <code>value</code> is <code>null</code>
	 */
	public void setServiceAuth(Authenticator value)
		{
		if (value == null)
			{
			throw new NullArgumentException("serviceAuth");
			}
		
		serviceAuth = value;
		}
	
	//----------------------------------------------------------------
	// ServicesManager interface
	//----------------------------------------------------------------
	
	/**
	 * @see ServicesManager#addService(ServiceConfig, URI)
	 */
	public synchronized ServiceProxy addService(ServiceConfig config, URI url)
	throws DuplicateServiceException, URISyntaxException, ServiceCreationException
		{	
		// The duplicate check runs before any Mule object is created, so a rejected config leaves
		// nothing behind.
		if (config == null)
			{
			throw new NullArgumentException("config");
			}
		else if (url == null)
			{
			throw new NullArgumentException("url");
			}
		else if (getProxyMap().containsKey(config.getId()))
			{
			throw new DuplicateServiceException(config.getDomain(), config.getName());
			}
		
		// Normalize first, because every endpoint URI and the proxy URL below are derived from
		// this value.
		url = UrlUtils.normalize(url, false);
		
		try
			{
			// Create the service
			ServiceProxy proxy = config.isValid() ?
				createService(config, url) :
				createStubService(config, url);
			
			// The proxy can only be given to the implementation after createServiceUMO has built it.
			if (proxy.getImplementation() instanceof ProxyAware)
				{
				((ProxyAware)proxy.getImplementation()).setProxy(proxy);
				}
			
			// Add and remove are synchronized so they never interleave, but the getProxy methods
			// take no lock and rely on the concurrent maps and copy-on-write lists.
			getProxyMap().put(proxy.getId(), proxy);
			
			// This check-then-put is free of races only because the whole method holds the
			// manager's lock.
			List<ServiceProxy> domainProxies = getProxyDomainMap().get(proxy.getDomain());
			
			if (domainProxies == null)
				{
				domainProxies = new CopyOnWriteArrayList<ServiceProxy>();
				getProxyDomainMap().put(proxy.getDomain(), domainProxies);
				}
			
			domainProxies.add(proxy);
			
			proxy.startup();
			
			// If Mule is already initialized, start the component now, unless Mule started it when
			// it was registered into the started model. Otherwise start it when Mule starts the
			// application model, as Mule would, but with the service's class loader.
			if (getMuleHelper().getAppModelStatus() == MuleHelper.AppModelStatus.INITIALIZED)
				{
				if (!proxy.getComponent().isStarted())
					{
					startComponent(config, proxy.getComponent());
					}
				}
			else
				{
				final UMOComponent comp = proxy.getComponent();
				getMuleHelper().addAppModelListener(new AppModelListenerAdapter()
					{
					public void start()
						{
						try
							{
							startComponent(config, comp);
							}
						catch (UMOException ex)
							{
							throw new UnexpectedFatalException(ex);
							}
						}
					});
				}
			
			return proxy;
			}
		catch (UMOException ex)
			{
			// Only Mule errors are wrapped here; URISyntaxException reaches the caller unchanged. A
			// service that failed after its registration is removed again, so it can be added anew.
			try
				{
				removeService(config.getDomain(), config.getName());
				}
			catch (ServiceRemovalException removal)
				{
				ex.addSuppressed(removal);
				}
			throw new ServiceCreationException(config.getDomain(), config.getName(), ex);
			}
		}

	/**
	 * @see ServicesManager#removeService(String, String)
	 */
	public synchronized boolean removeService(String domain, String name)
	throws ServiceRemovalException
		{
		StringUtils.ensureNonEmpty("domain", domain);
		StringUtils.ensureNonEmpty("name", name);
		
		ServiceProxy proxy = getProxyMap().get(ServiceUtils.getId(domain, name));
		
		if (proxy != null)
			{
			try
				{
				// Remove from Mule first. If that throws, both maps still hold the proxy and the
				// service stays registered.
				getMuleHelper().removeComponent(proxy.getComponent());
				}
			catch (UMOException ex)
				{
				throw new ServiceRemovalException(domain, name, ex);
				}
			
			getProxyMap().remove(proxy.getId());
	
			List<ServiceProxy> domainProxies = getProxyDomainMap().get(proxy.getDomain());
			assert domainProxies != null;
			
			domainProxies.remove(proxy);
			
			// Drop empty lists so getProxy(domain) sees null and reports the domain as not found.
			if (domainProxies.isEmpty())
				{
				getProxyDomainMap().remove(proxy.getDomain());
				}
			
			return true;
			}
		else
			{
			return false;
			}
		}

	/**
	 * @see ServicesManager#getProxy(String, String)
	 */
	public ServiceProxy getProxy(String domain, String name)
	throws ServiceNotFoundException
		{
		StringUtils.ensureNonEmpty("domain", domain);
		StringUtils.ensureNonEmpty("name", name);
		
		ServiceProxy proxy = getProxyMap().get(ServiceUtils.getId(domain, name));
		
		if (proxy == null)
			{
			throw new ServiceNotFoundException(domain, name);
			}
		
		return proxy;
		}
	
	/**
	 * @see ServicesManager#getProxy(String)
	 */
	public ServiceProxy getProxy(String domain)
	throws ServiceNotFoundException, MultipleServicesInDomainException
		{
		StringUtils.ensureNonEmpty("domain", domain);
		
		List<ServiceProxy> domainProxies = getProxyDomainMap().get(domain);
		
		if (domainProxies == null)
			{
			throw new ServiceNotFoundException(domain);
			}
		else if (domainProxies.size() > 1)
			{
			throw new MultipleServicesInDomainException(domain);
			}
		
		try
			{
			// This method is unsynchronized, so a concurrent removeService can empty this same
			// list after the size check. The index failure is then reported as not found.
			return domainProxies.get(0);
			}
		catch (IndexOutOfBoundsException ex)
			{
			throw new ServiceNotFoundException(domain);
			}
		}
	
	/**
	 * @see ServicesManager#getProxies()
	 */
	public Iterator<ServiceProxy> getProxies()
		{
		// The view is read-only, so callers cannot remove services through the iterator. The
		// iterator is weakly consistent and does not fail if services are added or removed during
		// iteration.
		return Collections.unmodifiableCollection(getProxyMap().values()).iterator();
		}

	/**
	 * Retrieves the value for <code>servicePool</code>.
	 * 
	 * @return the current value
	 */
	public GlobalServicePool getServicePool()
		{
		return servicePool;
		}

	/**
	 * Sets the value for <code>servicePool</code>.
	 * 
	 * @param value
	 *        the new value
	 */
	public void setServicePool(GlobalServicePool value)
		{
		servicePool = value;
		}	

	//----------------------------------------------------------------
	// Implementation
	//----------------------------------------------------------------
	
	/**
	 * Creates a connected Mule {@link org.mule.umo.UMOComponent} object and
	 * a {@link ServiceProxy} instance for a service.
	 * 
	 * @param config
	 *        the service configuration information
	 * @param url
	 *        normalized service URL
	 * 
	 * @return a service record for the generated service
	 * @throws UMOException
	 *         thrown if the component fails initialization
	 * @throws URISyntaxException
	 *         thrown if a service URI is invalid
	 */
	private ServiceProxy createService(ServiceConfig config, URI url)
	throws UMOException, URISyntaxException
		{
		assert config != null;
		assert config.isValid();
		assert url != null;
		
		try
			{
			// The config was checked as valid, so key, interface or implementation failures are
			// not expected and are escalated as fatal.
			return createServiceUMO(config.getImplementation(), config.getComponentProperties(), url, config);
			}
		catch (InvalidKeyValueException ex)
			{
			throw new UnexpectedFatalException(ex);
			}
		catch (InterfaceCreationException ex)
			{
			throw new UnexpectedFatalException(ex);
			}
		catch (ImplementationCreationException ex)
			{
			throw new UnexpectedFatalException(ex);
			}
		}
	
	/**
	 * Creates a connected Mule {@link org.mule.umo.UMOComponent} object and
	 * a {@link ServiceProxy} instance for a dummy service.
	 * 
	 * @param config
	 *        the service configuration information
	 * @param url
	 *        normalized service URL
	 * 
	 * @return a service record for the dummy service
	 * @throws UMOException
	 *         thrown if the component fails initialization
	 * @throws URISyntaxException
	 *         thrown if a service URI is invalid
	 */
	private ServiceProxy createStubService(ServiceConfig config, URI url)
	throws UMOException, URISyntaxException
		{
		assert config != null;
		assert !config.isValid();
		assert url != null;
		
		// A stub gets the same endpoints, built from the config, but no component properties.
		return createServiceUMO(
			new StubServiceImpl(),
			null,
			url,
			config);
		}
	
	/**
	 * Creates a {@link UMODescriptor}, adds the necessary endpoints, interceptors, 
	 * and various Mule constructs, creates the component, and creates 
	 * a {@link ServiceProxy} object tied to the Mule component.
	 * 
	 * @param impl
	 *        service instance
	 * @param componentProps
	 *        initial property values for the component, {@code null} for no initial
	 *        property values
	 * @param url
	 *        service URI, normalized
	 * 
	 * @return a new service record
	 * @throws UMOException
	 *         thrown if a Mule error occurs
	 * @throws URISyntaxException
	 *         thrown if a service Mule endpoint URI is invalid
	 */
	private ServiceProxy createServiceUMO(Object impl, Map<String, ?> componentProps, URI url, ServiceConfig config)
	throws URISyntaxException, UMOException
		{
		assert impl != null;
		assert url != null;
		assert config != null;
		
		// Example: domain "Sales" with name "CRM" gives "Sales_CRM". This name also forms the HTTP
		// path, the Axis endpoint name and the proxy URL.
		UMODescriptor desc = getMuleHelper().createDescriptor(impl, (config.getDomain() + "_" + config.getName()));
		
		try
			{
			// Axis endpoints for the service URL and the custom path
			addAxisEndpoint(desc, url);
			addAxisEndpoint(desc, url.resolve("/custom"));

			// Create the service's HTTP endpoint
			getMuleHelper().addEndpoint(desc, new URI(url.toString() + "/http/" + desc.getName() + "?" +
				"responseTransformers=ServiceHttpResponseTransformer"));
			
			// Create the JMS endpoints
			UMOEndpoint npEndPoint =
				addJmsEndpoint(desc, MessageFormat.format(NORMAL_PRIORITY_INBOUND_QUEUE,
					config.getDomain().toLowerCase(), config.getName().toLowerCase()), config.getNormalPriorityThreadCount());
			// Queue names use the domain and name in lower case, e.g. "inbound.sales.crm.normal".
			// Each dead-letter queue is consumed by a single thread.
			UMOEndpoint npDLQEndPoint =
				addJmsEndpoint(desc, DLQ_PREFIX + MessageFormat.format(NORMAL_PRIORITY_INBOUND_QUEUE,
					config.getDomain().toLowerCase(), config.getName().toLowerCase()), 1);
			UMOEndpoint hpEndPoint =
				addJmsEndpoint(desc, MessageFormat.format(HIGH_PRIORITY_INBOUND_QUEUE,
				config.getDomain().toLowerCase(), config.getName().toLowerCase()), config.getHighPriorityThreadCount());
			UMOEndpoint hpDLQEndPoint =
				addJmsEndpoint(desc, DLQ_PREFIX + MessageFormat.format(HIGH_PRIORITY_INBOUND_QUEUE,
					config.getDomain().toLowerCase(), config.getName().toLowerCase()), 1);
			
			// Only ACTIVE starts the JMS endpoints; any other initial state leaves all four
			// stopped, dead-letter endpoints included.
			String endPointInitialState = (config.getInitialState() == RuntimeState.ACTIVE) ?
				"started" : "stopped";
			
			npEndPoint.setInitialState(endPointInitialState);
			npDLQEndPoint.setInitialState(endPointInitialState);
			hpEndPoint.setInitialState(endPointInitialState); 
			hpDLQEndPoint.setInitialState(endPointInitialState);
			}
		catch (EndpointConnectionException ex)
			{
			throw new UnexpectedFatalException(ex);
			}
	
		// Null for stub services.
		if (componentProps != null)
			{
			getMuleHelper().addProperties(desc, componentProps);
			}
		
		// These interceptors are used by the service proxy
		LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
		AuthenticationInterceptor authInterceptor = new AuthenticationInterceptor();
		// Throws UnsetEntityException unless setServiceAuth was called before any service is
		// added.
		authInterceptor.setAuth(getServiceAuth());
		ServiceInterceptor proxyInterceptor = new ServiceInterceptor();
		
		// The interceptors and the strategy must be attached before the component is created.
		// Their settings that need the proxy are filled in after it exists.
		getMuleHelper().setInterceptors(desc, new UMOInterceptor[]{ loggingInterceptor, authInterceptor, proxyInterceptor });
		
		ExceptionStrategy strategy = new ExceptionStrategy();
		
		getMuleHelper().setExceptionStrategy(desc, strategy);
		
		// Ensure we don't start too early
		desc.setInitialState("stopped");
		
		// Mule 1.4.4 starts a component registered into a started model (a reload) at once, and its
		// Axis service then initialises the implementation, which needs its config and the logger
		// of its proxy (named as ServiceProxyImpl names it) by then.
		if (impl instanceof ConfigAware)
			{
			((ConfigAware)impl).setConfig(config);
			((ConfigAware)impl).setLogger(Logger.getLogger("com.telviro.integrationagent.services." + config.getDomain() + "." + config.getName()));
			}
		
		// A component registered into a started model is started at once.
		UMOComponent comp;
		ClassLoader contextClassLoader = useClassLoader(config);
		try
			{
			comp = getMuleHelper().createComponent(desc);
			}
		finally
			{
			restoreClassLoader(contextClassLoader);
			}
		
		ServiceProxyImpl proxy = new ServiceProxyImpl(this, config, comp, url.resolve("/" + desc.getName()));
		// Throws UnsetEntityException unless setQueueManager was called first. The service pool
		// has no such check and is passed on as it is.
		proxy.setQueueManager(getQueueManager());
		proxy.setMuleHelper(getMuleHelper());
		proxy.setServicePool(getServicePool());
		
		// Last set up the proxy-related stuff now that it exists
		loggingInterceptor.setLogger(proxy.getLogger().getName());
		authInterceptor.setLogger(proxy.getLogger().getName());
		proxyInterceptor.setProxy(proxy);
		proxyInterceptor.setHealthMonitor(getHealthMonitor());
		strategy.setProxy(proxy);
		strategy.setHealthMonitor(getHealthMonitor());
		
		return proxy;
		}
	
	/**
	 * Starts the component of a service.
	 * 
	 * @param config
	 *        the service configuration information
	 * @param comp
	 *        the component of the service
	 * @throws UMOException
	 *         thrown if the component fails to start
	 */
	private void startComponent(ServiceConfig config, UMOComponent comp)
	throws UMOException
		{
		ClassLoader contextClassLoader = useClassLoader(config);
		try
			{
			comp.start();
			}
		finally
			{
			restoreClassLoader(contextClassLoader);
			}
		}
	
	/**
	 * Makes the class loader of a service the thread's context class loader, through which Mule
	 * 1.4.4 loads the classes of the service's SOAP interface when it starts the service's
	 * component.
	 * 
	 * @param config
	 *        the service configuration information
	 * 
	 * @return the context class loader to set back afterwards
	 */
	private ClassLoader useClassLoader(ServiceConfig config)
		{
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try
			{
			Thread.currentThread().setContextClassLoader(config.getClassLoader());
			}
		catch (ClassLoaderCreationException ex)
			{
			// The service is a stub, which has no classes of its own.
			}
		return contextClassLoader;
		}
	
	/**
	 * Sets a context class loader back after {@link #useClassLoader(ServiceConfig)}, also on the
	 * threads that Mule made meanwhile and that took the service's class loader over: Mule makes the
	 * service object of an Axis request in a class of the thread's context class loader, which has
	 * to be the same on every thread that serves the requests.
	 * 
	 * @param contextClassLoader
	 *        the context class loader to set back
	 */
	private void restoreClassLoader(ClassLoader contextClassLoader)
		{
		ClassLoader serviceClassLoader = Thread.currentThread().getContextClassLoader();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			{
			if (thread.getContextClassLoader() == serviceClassLoader)
				{
				thread.setContextClassLoader(contextClassLoader);
				}
			}
		Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	
	/**
	 * Creates an inbound JMS endpoint using the specified queue name and integer number of worker threads
	 * 
	 * @param desc
	 * 		  The UMODescriptor to add the endpoint to
	 * @param queueName
	 * 		  The queue name to use for this endpoint
	 * @param numThreads
	 * 		  The number of worker threads to use for this endpoint
	 *        
	 * @return The added UMOEndpoint 
	 * @throws URISyntaxException
	 * 		  If a URI syntax error exists
	 * @throws EndpointConnectionException 
	 * @throws UMOException 
	 */
	private UMOEndpoint addJmsEndpoint(UMODescriptor desc, String queueName, int numThreads)
	throws URISyntaxException, EndpointConnectionException, UMOException
		{
		UMOEndpoint jmsEndpoint =
			getMuleHelper().addEndpoint(desc, new URI("jms://" + queueName + "?" +
				"connector=jmsConnector&" + "numThreads=" + numThreads + "&prefetch=" + 0));
		
		MuleTransactionConfig txConfig = new MuleTransactionConfig();
		txConfig.setAction(UMOTransactionConfig.ACTION_ALWAYS_BEGIN);
		txConfig.setFactory(new RetriableJmsTransactionFactory());
		jmsEndpoint.setTransactionConfig(txConfig);
		
		return jmsEndpoint;
		}
	
	/**
	 * Creates an axis endpoint using the specified URI
	 * 
	 * @param desc
	 * 		   The UMODescriptor to add the endpoint to
	 * @param url
	 * 		  The URI to use for this endpoint
	 *        
	 * @return The added UMOEndpoint 
	 * @throws URISyntaxException
	 * 		  If a URI syntax error exists
	 * @throws EndpointConnectionException 
	 * @throws UMOException 
	 */
	private UMOEndpoint addAxisEndpoint(UMODescriptor desc, URI url)
	throws URISyntaxException, EndpointConnectionException, UMOException
		{
		UMOEndpoint axisEndpoint = getMuleHelper().addAxisEndpoint(desc, url);
		// The name comes from the descriptor, e.g. "endpoint.axis.Sales_CRM", so it is the same
		// for every Axis endpoint of one service.
		axisEndpoint.setName("endpoint.axis." + desc.getName());
		
		// Set service-specific transformer on endpoint for constructing HTTP responses from exceptions
		axisEndpoint.setResponseTransformer(new ServiceAxisResponseTransformer());
		
		return axisEndpoint;
		}
	
	/**
	 * Retrieves the value for <code>proxyMap</code>.
	 * 
	 * @return the current value; never <code>null</code>
	 */
	private ConcurrentHashMap<String, ServiceProxy> getProxyMap()
		{
		assert proxyMap != null;
		return proxyMap;
		}

	/**
	 * Sets the value for <code>proxyMap</code>.
	 * 
	 * @param value
	 *        the new value; cannot be <code>null</code>
	 */
	private void setProxyMap(ConcurrentHashMap<String, ServiceProxy> value)
		{
		assert value != null;
		proxyMap = value;
		}
	
	/**
	 * Retrieves the value for <code>proxyDomainMap</code>.
	 * 
	 * @return the current value; never <code>null</code>
	 */
	private ConcurrentHashMap<String, List<ServiceProxy>> getProxyDomainMap()
		{
		assert proxyMap != null;
		return proxyDomainMap;
		}

	/**
	 * Sets the value for <code>proxyDomainMap</code>.
	 * 
	 * @param value
	 *        the new value; cannot be <code>null</code>
	 */
	private void setProxyDomainMap(ConcurrentHashMap<String, List<ServiceProxy>> value)
		{
		assert value != null;
		proxyDomainMap = value;
		}
	
	/**
	 * Retrieves the value for <code>queueManager</code>.
	 * 
	 * @return the current value
	 * @throws UnsetEntityException
	 *         thrown if the value has not been set
	 */
	private QueueManager getQueueManager()
		{
		// Reached only when the setter was never called, since the setter rejects null.
		if (queueManager == null)
			{
			throw new UnsetEntityException("queueManager");
			}
		
		return queueManager;
		}
	
	/**
	 * Retrieves the value for <code>serviceAuth</code>.
	 * 
	 * @return the current value
	 * @throws UnsetEntityException
	 *         thrown if the value has not been set
	 */
	private Authenticator getServiceAuth()
		{
		if (serviceAuth == null)
			{
			throw new UnsetEntityException("serviceAuth");
			}
		
		return serviceAuth;
		}
	}
