/*
 * Ties one named Mule model and the Mule manager singleton to the MuleHelper operations. Manager
 * and model notifications arrive through onNotification, which updates the status field, stores
 * the model when it starts initializing and relays each event to the AppModelListener or
 * MuleManagerListener entries of the shared listener list. Descriptor and endpoint methods record
 * endpoints on a descriptor and, when the matching registered component is already started,
 * connect or disconnect its receiver at once. Registering or removing a component re-binds HTTP
 * receivers whose shared listening socket may have closed. The model is null until
 * MODEL_INITIALISING, so code that calls getModel checks for PRE_INTIALIZATION first where it can.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;
import com.telviro.integrationagent.exceptions.EndpointRemovalException;
import com.telviro.integrationagent.exceptions.ModelNotFoundException;
import com.telviro.integrationagent.exceptions.NoInboundEndpointException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.ExceptionUtils;
import com.telviro.integrationagent.util.StringUtils;
import com.telviro.integrationagent.util.UrlUtils;

import java.beans.ExceptionListener;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.mule.MuleManager;
import org.mule.impl.DefaultComponentExceptionStrategy;
import org.mule.impl.MuleDescriptor;
import org.mule.impl.container.DescriptorContainerKeyPair;
import org.mule.impl.endpoint.MuleEndpoint;
import org.mule.impl.internal.notifications.ManagerNotification;
import org.mule.impl.internal.notifications.ManagerNotificationListener;
import org.mule.impl.internal.notifications.ModelNotification;
import org.mule.impl.internal.notifications.ModelNotificationListener;
import org.mule.impl.internal.notifications.NotificationException;
import org.mule.providers.ConnectException;
import org.mule.providers.http.HttpConnector;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMODescriptor;
import org.mule.umo.UMOException;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.endpoint.UMOEndpointURI;
import org.mule.umo.manager.UMOManager;
import org.mule.umo.manager.UMOServerNotification;
import org.mule.umo.model.UMOModel;
import org.mule.umo.provider.UMOConnector;
import org.mule.umo.provider.UMOMessageReceiver;

/**
 * Implementation of the Mule Helper interface.
 * 
 */
public class MuleHelperImpl implements MuleHelper, ManagerNotificationListener, ModelNotificationListener
{

   private static final String AXIS_PREFIX = "axis:";

   /**
    * addQuartzEndpoint builds quartz:/ plus the schedule name, for example quartz:/nightly for the
    * name nightly.
    */
   private static final String QUARTZ_PREFIX = "quartz:";

   /**
    * Endpoint property key under which the timer interval in milliseconds is stored as a string.
    */
   private static final String QUARTZ_INTERVAL_KEY = "repeatInterval";

   /**
    * Java frees a closed listening port only once the thread accepting on it has let go, so a
    * receiver binding a port that was just closed (as reloads do) tries this often, this far apart.
    */
   private static final int BIND_ATTEMPTS = 50;
   /**
    * With 50 attempts 100 ms apart, connectReceiver sleeps at most 49 times, about 4.9 seconds,
    * before it rethrows the last bind failure.
    */
   private static final long BIND_RETRY_MILLIS = 100;

   /**
    * Created lazily by getLogger and shared by every instance, since it is static.
    */
   private static Logger logger;

   /**
    * Holds both listener kinds, each entry keyed by its interface class; each fire method reads
    * only the entries of one class.
    */
   private EventListenerList listenerList;

   /**
    * Compared with each notification's resource identifier, so model events of other models are
    * ignored.
    */
   private String modelName;

   /**
    * Stays null until the first MODEL_INITIALISING notification and is never cleared, so a second
    * initializing notification throws.
    */
   private UMOModel model;

   /**
    * Written only by the constructor and the notification handlers.
    */
   private AppModelStatus appModelStatus;


   /**
    * Create a {@code MuleHelperImpl}.
    * 
    * @param modelName
    *           the name of the application model
    * @throws NullArgumentException
    *            when {@code modelName} is {@code null}
    * @throws EmptyStringArgumentException
    *            when {@code modelName} is empty once leading and trailing
    *            whitespace is removed
    * @throws NotificationException
    *            when this helper cannot be registered for notifications
    */
   public MuleHelperImpl(String modelName) throws NotificationException
   {
      if (modelName == null)
      {
         throw new NullArgumentException("modelName");
      }
      // A name of only whitespace is rejected as empty, though a name that passes is stored
      // untrimmed.
      if (modelName.trim().length() == 0)
      {
         throw new EmptyStringArgumentException("modelName");
      }

      // The listener list and status are set before registering with the manager, because
      // onNotification relies on both.
      setListenerList(new EventListenerList());
      setModelName(modelName);
      setAppModelStatus(MuleHelper.AppModelStatus.PRE_INTIALIZATION);
      // getUmoManager returns the MuleManager singleton, so every helper registers with the same
      // manager.
      this.getUmoManager().registerListener(this);
   }


   @Override
   public void onNotification(UMOServerNotification notification)
   {
      if (notification == null)
      {
         throw new NullArgumentException("notification");
      }

      // Manager start and stop are checked first and apply to any resource; every other
      // notification is handled only when its resource identifier equals the model name.
      if (notification.getAction() == ManagerNotification.MANAGER_STARTED)
      {
         this.onManagerStarted();
      }

      else if (notification.getAction() == ManagerNotification.MANAGER_STOPPING)
      {
         this.onManagerStopping();
      }

      else if (notification.getResourceIdentifier().equals(this.getModelName()))
      {
         // There is no default branch, so other actions on this model are ignored; MODEL_STARTING
         // only calls the listeners' start and leaves the status at INITIALIZED.
         switch (notification.getAction())
         {
            case ModelNotification.MODEL_INITIALISING:
               this.onModelInitializing();
               break;
            case ModelNotification.MODEL_INITIALISED:
               this.onModelInitialized();
               break;
            case ModelNotification.MODEL_STARTING:
               this.fireAppModelStarting();
               break;
            case ModelNotification.MODEL_STOPPING:
               this.onModelStopping();
               break;
            case ModelNotification.MODEL_STOPPED:
               this.onModelStopped();
         }
      }
   }


   private void onManagerStarted()
   {
      this.getLogger().info(LogMessages.MULE_MANAGER_STARTED.getLogMessage());

      this.fireMuleManagerStarted();
   }


   private void onManagerStopping()
   {
      this.getLogger().info(LogMessages.MULE_MANAGER_STOPPING.getLogMessage());

      this.fireMuleManagerStopping();
   }


   private void onModelInitializing()
   {
      this.getLogger().info(LogMessages.APP_MODEL_INITIALIZING.getLogMessage(this.getModelName()));

      // The status changes before the null check, so a repeated initializing notification leaves
      // INITIALIZING set even though it then throws.
      this.setAppModelStatus(AppModelStatus.INITIALIZING);

      if (this.model != null)
      {
         throw new IllegalStateException(LogMessages.ALREADY_INITIALIZED.getLogMessage("model"));
      }
      // When the manager has no model of this name, ModelNotFoundException leaves the handler and
      // listeners are not told.
      final UMOModel model = this.getUmoManager().lookupModel(this.getModelName());
      if (model == null)
      {
         throw new ModelNotFoundException(this.getModelName());
      }
      this.setModel(model);

      // Listeners run only after the model is stored and the status is no longer
      // PRE_INTIALIZATION, so createComponent already works inside their initialize callback.
      this.fireAppModelInitializing();
   }


   private void onModelInitialized()
   {
      this.getLogger().info(LogMessages.APP_MODEL_INITIALIZED.getLogMessage(this.getModelName()));

      // Reaching INITIALIZED changes only the status; no listener is called.
      this.setAppModelStatus(AppModelStatus.INITIALIZED);
   }


   private void onModelStopping()
   {
      this.getLogger().info(LogMessages.APP_MODEL_STOPPING.getLogMessage(this.getModelName()));

      this.setAppModelStatus(AppModelStatus.STOPPING);

      // The status is set first, so getAppModelStatus already reports STOPPING inside the
      // listeners' stop callbacks.
      this.fireAppModelStopping();
   }


   private void onModelStopped()
   {
      this.getLogger().info(LogMessages.APP_MODEL_STOPPED.getLogMessage(this.getModelName()));

      this.setAppModelStatus(AppModelStatus.STOPPED);

      this.fireAppModelStopped();
   }


   @Override
   public void addAppModelListener(AppModelListener listener)
   {
      if (listener == null)
      {
         throw new NullArgumentException("listener");
      }
      // EventListenerList keeps duplicates, so a listener added twice is called twice for each
      // event.
      this.getListenerList().add(AppModelListener.class, listener);
   }


   @Override
   public void addMuleManagerListener(MuleManagerListener listener)
   {
      if (listener == null)
      {
         throw new NullArgumentException("listener");
      }
      this.getListenerList().add(MuleManagerListener.class, listener);
   }


   @Override
   public UMODescriptor createDescriptor(Object pojo, String name)
   {
      if (pojo == null)
      {
         throw new NullArgumentException("pojo");
      }
      if (name == null)
      {
         throw new NullArgumentException("name");
      }
      if (name.trim().length() == 0)
      {
         throw new EmptyStringArgumentException("name");
      }

      // Names are not checked for uniqueness here; createComponent renames on registration.
      final MuleDescriptor desc = new MuleDescriptor(name);
      desc.setImplementationInstance(pojo);
      return desc;
   }


   @Override
   public UMOEndpoint addEndpoint(UMODescriptor desc, URI url) throws URISyntaxException, UMOException,
                                                              EndpointConnectionException
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (url == null)
      {
         throw new NullArgumentException("url");
      }
      // Only the scheme is checked; unlike addAxisEndpoint, a query or fragment may stay in the
      // address.
      UrlUtils.validateScheme(url, UrlUtils.Requirement.REQUIRED);

      final UMOEndpoint endpoint = new MuleEndpoint(UrlUtils.normalize(url, false).toString(), true);
      // The endpoint is always added to the descriptor's inbound router first; a live receiver is
      // also created only when the descriptor belongs to a registered, started component.
      addInboundEndpoint(desc, endpoint);

      try
      {
         final UMOComponent comp = this.getComponent(desc);
         // A descriptor that is unregistered, registered under another object, or asked for before
         // initialization gives ComponentNotFoundException, and the endpoint is then only recorded
         // on the descriptor.
         if (comp.isStarted())
         {
            connectEndpoint(comp, endpoint);
         }
      }
      catch (ComponentNotFoundException e)
      {}
      return endpoint;
   }


   @Override
   public UMOEndpoint addAxisEndpoint(UMODescriptor desc, URI url) throws URISyntaxException, UMOException,
                                                                 EndpointConnectionException
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (url == null)
      {
         throw new NullArgumentException("url");
      }
      UrlUtils.validateScheme(url, UrlUtils.Requirement.REQUIRED);
      UrlUtils.validateAuthority(url, UrlUtils.Requirement.REQUIRED);
      UrlUtils.validateQuery(url, UrlUtils.Requirement.DISALLOWED);
      UrlUtils.validateFragment(url, UrlUtils.Requirement.DISALLOWED);

      final UMOEndpoint endpoint = new MuleEndpoint(AXIS_PREFIX +
                                                    UrlUtils.normalize(url, false).toString(), true);
      // Marked synchronous because the interface promises a synchronous Axis endpoint.
      endpoint.setSynchronous(true);
      addInboundEndpoint(desc, endpoint);

      try
      {
         final UMOComponent comp = this.getComponent(desc);
         if (comp.isStarted())
         {
            connectEndpoint(comp, endpoint);
         }
      }
      catch (ComponentNotFoundException e)
      {}
      return endpoint;
   }


   @Override
   public UMOEndpoint addQuartzEndpoint(UMODescriptor desc, String name, long repeatInterval) throws UMOException
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (name == null)
      {
         throw new NullArgumentException("name");
      }
      if (name.trim().length() == 0)
      {
         throw new EmptyStringArgumentException("name");
      }
      if (repeatInterval <= 0)
      {
         throw new IllegalArgumentException(LogMessages.NONPOSITIVE_REPEAT_INTERVAL
            .getLogMessage(repeatInterval));
      }

      // Unlike the URL-based endpoints, this one is never connected to a started component here;
      // it is only recorded on the descriptor.
      final MuleEndpoint endpoint = new MuleEndpoint(QUARTZ_PREFIX + "/" + name, true);

      // An interval of 60000 is stored as the string "60000".
      endpoint.setProperty(QUARTZ_INTERVAL_KEY, String.valueOf(repeatInterval));
      endpoint.setSynchronous(true);
      addInboundEndpoint(desc, endpoint);

      return endpoint;
   }


   @Override
   public void setExceptionStrategy(UMODescriptor desc, ExceptionListener strategy)
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }

      // Each call with null creates a new DefaultComponentExceptionStrategy for this descriptor.
      if (strategy == null)
      {
         strategy = new DefaultComponentExceptionStrategy();
      }
      desc.setExceptionListener(strategy);
   }


   @Override
   public void setInterceptors(UMODescriptor desc, UMOInterceptor[] interceptors)
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      // A null array becomes an empty list, which clears the interceptors; null elements inside a
      // non-null array are copied as they are.
      if (interceptors == null)
      {
         interceptors = new UMOInterceptor[0];
      }

      final ArrayList<UMOInterceptor> list = new ArrayList<UMOInterceptor>();
      for (UMOInterceptor interceptor : interceptors)
      {
         list.add(interceptor);
      }
      desc.setInterceptors(list);
   }


   @Override
   public void addProperties(UMODescriptor desc, Map<String, ?> props)
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (props == null)
      {
         throw new NullArgumentException("props");
      }

      // A descriptor without a properties map gets props through setProperties; otherwise the
      // entries are merged, so a key added again overwrites the earlier value.
      final Map existingProps = desc.getProperties();
      if (existingProps == null)
      {
         desc.setProperties(props);
      }
      else
      {
         existingProps.putAll(props);
      }
   }


   @Override
   public void addProperties(UMOEndpoint endpoint, Map<String, ?> props)
   {
      if (endpoint == null)
      {
         throw new NullArgumentException("endpoint");
      }
      if (props == null)
      {
         throw new NullArgumentException("props");
      }

      // Entries are set one at a time, each overwriting any property of the same key.
      for (String key : props.keySet())
      {
         endpoint.setProperty(key, props.get(key));
      }
   }


   /**
    * Synchronized so that choosing an unused name and registering under it cannot interleave with
    * another createComponent call on this helper.
    */
   @Override
   public synchronized UMOComponent createComponent(UMODescriptor desc) throws UMOException
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (desc.getName() == null)
      {
         throw new NullArgumentException("desc.getName()");
      }
      if (desc.getName().trim().length() == 0)
      {
         throw new EmptyStringArgumentException("desc.getName()");
      }
      if (this.getAppModelStatus() == AppModelStatus.PRE_INTIALIZATION)
      {
         throw new IllegalStateException(LogMessages.APP_MODEL_NOT_INITIALIZED
            .getLogMessage(this.getModelName()));
      }

      // When the implementation is a DescriptorContainerKeyPair naming this very descriptor, the
      // instance is read from the descriptor's properties under the pair's key.
      Object pojo = null;
      if (desc.getImplementation() instanceof DescriptorContainerKeyPair)
      {
         final DescriptorContainerKeyPair pair = (DescriptorContainerKeyPair) desc.getImplementation();
         if (pair.getDescriptorName().equals(desc.getName()))
         {
            pojo = desc.getProperties().get(pair.getKey());
         }
      }
      // This lookup must come before the rename, because afterwards the pair's descriptor name
      // would no longer equal the descriptor name; the instance is then set directly on the
      // renamed descriptor.
      desc.setName(this.getUnusedName(desc.getName()));
      if (pojo != null)
      {
         ((MuleDescriptor) desc).setImplementationInstance(pojo);
      }

      // The renamed descriptor is registered; if the component is already started, listenAgain
      // checks that every HTTP address of its inbound endpoints still has a listening socket.
      final UMOComponent comp = this.getModel().registerComponent(desc);
      if (comp.isStarted())
      {
         listenAgain(this.getInboundEndpoints(comp));
      }
      assert (pojo == null || comp.getInstance() == pojo);
      return comp;
   }


   @Override
   public boolean removeComponent(UMOComponent comp) throws UMOException
   {
      if (comp == null)
      {
         throw new NullArgumentException("comp");
      }

      // Only components whose descriptor name is registered are removed; the endpoints are copied
      // first because getInboundEndpoints returns a view of the descriptor's router.
      if (this.getModel().isComponentRegistered(comp.getDescriptor().getName()))
      {
         final List<UMOEndpoint> endpoints = new ArrayList<UMOEndpoint>(this.getInboundEndpoints(comp));
         this.getModel().unregisterComponent(comp.getDescriptor());
         // Receivers of other components on the same HTTP host and port may have lost their shared
         // socket with this component, so they are rebound.
         listenAgain(endpoints);
         return true;
      }
      return false;
   }


   /**
    * Mule 1.4.4 has the first HTTP receiver of a host and port listen for all the others, and closes
    * the socket with that receiver, also when Axis replaces the receiver of a service path. When
    * nothing listens any more on the HTTP address of one of the endpoints, the receivers left there
    * are connected again, so that one of them listens.
    */
   private static void listenAgain(List<UMOEndpoint> endpoints) throws ConnectException
   {
      for (final UMOEndpoint endpoint : endpoints)
      {
         final UMOEndpointURI uri = endpoint.getEndpointURI();
         // Only HTTP endpoints are checked, and isListening is false when the port could be bound,
         // meaning nothing listens there.
         if (endpoint.getConnector() instanceof HttpConnector && !isListening(uri))
         {
            final UMOMessageReceiver[] receivers = ((HttpConnector) endpoint.getConnector()).getReceivers(
               endpoint.getProtocol() + "://" + uri.getHost() + ":" + uri.getPort() + "*");
            try
            {
               // All receivers are disconnected before any reconnects, so the first reconnect can
               // bind the freed port and the rest can share it.
               for (final UMOMessageReceiver receiver : receivers)
               {
                  receiver.disconnect();
               }
               for (final UMOMessageReceiver receiver : receivers)
               {
                  connectReceiver(receiver);
               }
            }
            catch (Exception ex)
            {
               // The first failure is wrapped with the endpoint's connector and stops processing
               // of the remaining endpoints.
               throw new ConnectException(ex, endpoint.getConnector());
            }
         }
      }
   }


   /**
    * Whether a socket listens on the host and port of the URI: they cannot be bound then.
    */
   private static boolean isListening(UMOEndpointURI uri)
   {
      try
      {
         // Binds with a backlog of 1 and closes at once; any IOException, including an unknown
         // host, counts as listening, so a taken port 8080 yields true.
         new ServerSocket(uri.getPort(), 1, InetAddress.getByName(uri.getHost())).close();
         return false;
      }
      catch (IOException ex)
      {
         return true;
      }
   }


   @Override
   public UMOComponent getComponent(Object pojo) throws ComponentNotFoundException
   {
      if (pojo == null)
      {
         throw new NullArgumentException("pojo");
      }

      if (this.getAppModelStatus() == AppModelStatus.PRE_INTIALIZATION)
      {
         throw new ComponentNotFoundException(pojo);
      }

      // Scans every registered component and compares instances by identity, so an equal but
      // distinct object is not found.
      final Iterator<?> iter = this.getModel().getComponentNames();
      while (iter.hasNext())
      {
         final UMOComponent umo = this.getModel().getComponent((String) iter.next());
         try
         {
            // A component whose getInstance throws is skipped, and the scan goes on.
            if (umo.getInstance() == pojo)
            {
               return umo;
            }
         }
         catch (UMOException e)
         {}
      }
      throw new ComponentNotFoundException(pojo);
   }


   @Override
   public UMOEndpoint getInboundEndpoint(UMOComponent comp) throws NoInboundEndpointException
   {
      if (comp == null)
      {
         throw new NullArgumentException("comp");
      }

      final List<UMOEndpoint> endpoints = comp.getDescriptor().getInboundRouter().getEndpoints();
      if (!endpoints.isEmpty())
      {
         // The first endpoint in the inbound router's order is returned.
         return endpoints.get(0);
      }
      else
      {
         throw new NoInboundEndpointException(comp);
      }
   }


   @Override
   public List<UMOEndpoint> getInboundEndpoints(UMOComponent comp)
   {
      if (comp == null)
      {
         throw new NullArgumentException("comp");
      }

      // A read-only view, so later changes to the router show through it.
      return Collections.unmodifiableList(comp.getDescriptor().getInboundRouter().getEndpoints());
   }


   @Override
   public boolean removeInboundEndpoint(UMODescriptor desc, UMOEndpoint endpoint) throws EndpointRemovalException
   {
      if (desc == null)
      {
         throw new NullArgumentException("desc");
      }
      if (endpoint == null)
      {
         throw new NullArgumentException("endpoint");
      }

      boolean found = false;
      // A descriptor without an inbound router counts as not holding the endpoint.
      if (desc.getInboundRouter() != null)
      {
         found = desc.getInboundRouter().removeEndpoint(endpoint);
      }

      // The receiver is unregistered only when the endpoint was removed and the descriptor belongs
      // to a registered, started component; a failure there leaves the descriptor already changed.
      if (found)
      {
         try
         {
            final UMOComponent comp = this.getComponent(desc);
            if (comp.isStarted())
            {
               disconnectEndpoint(comp, endpoint);
            }
         }
         catch (ComponentNotFoundException e)
         {}
      }
      return found;
   }


   @Override
   public AppModelStatus getAppModelStatus()
   {
      return appModelStatus;
   }


   @Override
   public UMOConnector getConnector(String name)
   {
      StringUtils.ensureNonEmpty("name", name);

      return getUmoManager().lookupConnector(name);
   }


   /**
    * Calls with a UMODescriptor argument resolve to this overload, not to getComponent(Object);
    * the identity check rejects a different descriptor that merely shares the registered name.
    */
   private UMOComponent getComponent(UMODescriptor desc) throws ComponentNotFoundException
   {
      assert (desc != null);

      if (this.getAppModelStatus() == AppModelStatus.PRE_INTIALIZATION)
      {
         throw new ComponentNotFoundException(desc);
      }

      // The model is read only after the status check, so getModel is not reached before
      // initialization.
      final UMOComponent comp = this.getModel().getComponent(desc.getName());
      if (comp != null && comp.getDescriptor() == desc)
      {
         return comp;
      }
      else
      {
         throw new ComponentNotFoundException(desc);
      }
   }


   /**
    * With Order and Order1 registered, the loop tries Order, then Order1, then returns Order2;
    * setLength cuts back to the prefix before each new number.
    */
   private String getUnusedName(String prefix)
   {
      assert (prefix != null);
      assert (prefix.trim().length() != 0);

      final StringBuilder name = new StringBuilder(prefix);
      int i = 1;
      while (this.getModel().isComponentRegistered(name.toString()))
      {
         name.setLength(prefix.length());
         name.append(i++);
      }
      return name.toString();
   }


   private void fireAppModelInitializing()
   {
      // getListeners returns an array, so listeners added during the loop wait for the next event;
      // an exception from one listener skips those after it.
      for (AppModelListener listener : getListenerList().getListeners(AppModelListener.class))
      {
         listener.initialize();
      }
   }


   private void fireMuleManagerStarted()
   {
      for (MuleManagerListener listener : getListenerList().getListeners(MuleManagerListener.class))
      {
         listener.started();
      }
   }


   private void fireMuleManagerStopping()
   {
      for (MuleManagerListener listener : getListenerList().getListeners(MuleManagerListener.class))
      {
         listener.stopping();
      }
   }


   private void fireAppModelStarting()
   {
      for (AppModelListener listener : getListenerList().getListeners(AppModelListener.class))
      {
         listener.start();
      }
   }


   private void fireAppModelStopping()
   {
      for (AppModelListener listener : getListenerList().getListeners(AppModelListener.class))
      {
         listener.stop();
      }
   }


   private void fireAppModelStopped()
   {
      for (AppModelListener listener : getListenerList().getListeners(AppModelListener.class))
      {
         listener.stopped();
      }
   }


   private void addInboundEndpoint(UMODescriptor desc, UMOEndpoint endpoint)
   {
      assert (desc != null);
      assert (endpoint != null);

      // Marked as a receiver before it joins the descriptor's inbound router, which every add
      // method goes through.
      endpoint.setType("receiver");
      desc.getInboundRouter().addEndpoint(endpoint);
   }


   private UMOMessageReceiver connectEndpoint(UMOComponent comp, UMOEndpoint endpoint)
                                                                                      throws EndpointConnectionException
   {
      assert (comp != null);
      assert (comp.isStarted());
      assert (endpoint != null);

      try
      {
         // The connector creates the receiver, which is connected with bind retries and then
         // started; any failure, wrapped with the component and endpoint, becomes
         // EndpointConnectionException.
         final UMOMessageReceiver rcvr = endpoint.getConnector().registerListener(comp, endpoint);
         connectReceiver(rcvr);
         rcvr.start();
         return rcvr;
      }
      catch (final Exception ex)
      {
         throw new EndpointConnectionException(comp, endpoint, ex);
      }
   }


   private void disconnectEndpoint(UMOComponent comp, UMOEndpoint endpoint) throws EndpointRemovalException
   {
      assert (comp != null);
      assert (comp.isStarted());
      assert (endpoint != null);

      try
      {
         // Any failure from the connector is wrapped in EndpointRemovalException, after the
         // endpoint has already left the descriptor.
         endpoint.getConnector().unregisterListener(comp, endpoint);
      }
      catch (final Exception ex)
      {
         throw new EndpointRemovalException(comp, endpoint, ex);
      }
   }


   /**
    * Connects a receiver, trying again while its port is still held by a socket just closed.
    */
   private static void connectReceiver(UMOMessageReceiver rcvr) throws Exception
   {
      // The loop has no bound in its header; it ends only by returning after a successful connect
      // or by throwing.
      for (int attempt = 1;; attempt++)
      {
         try
         {
            rcvr.connect();
            return;
         }
         catch (final Exception ex)
         {
            // Only failures whose root cause is a BindException are retried; any other error, or a
            // bind failure on attempt 50, is rethrown at once.
            if (attempt == BIND_ATTEMPTS || !(ExceptionUtils.getRoot(ex) instanceof BindException))
            {
               throw ex;
            }
            // An interrupt during this sleep leaves as InterruptedException through the throws
            // clause.
            Thread.sleep(BIND_RETRY_MILLIS);
         }
      }
   }


   private EventListenerList getListenerList()
   {
      assert (listenerList != null);
      return listenerList;
   }


   private void setListenerList(EventListenerList listenerList)
   {
      assert (listenerList != null);
      this.listenerList = listenerList;
   }


   private UMOManager getUmoManager()
   {
      return MuleManager.getInstance();
   }


   /**
    * Get the name of the underlying Mule application model.
    * 
    * @return the name of the underlying Mule application model
    */
   public String getModelName()
   {
      assert (this.modelName != null);
      return this.modelName;
   }


   private void setModelName(String modelName)
   {
      assert (modelName != null);
      assert (modelName.trim().length() > 0);

      this.modelName = modelName;
   }


   private UMOModel getModel()
   {
      assert (this.model != null);
      return model;
   }


   private void setModel(UMOModel model)
   {
      assert (model != null);
      this.model = model;
   }


   private void setAppModelStatus(AppModelStatus appModelStatus)
   {
      assert (appModelStatus != null);
      this.appModelStatus = appModelStatus;
   }


   private static Logger getLogger()
   {
      // Created on first use without synchronization.
      if (logger == null)
      {
         logger = Logger.getLogger(MuleHelperImpl.class);
      }
      return logger;
   }
}
