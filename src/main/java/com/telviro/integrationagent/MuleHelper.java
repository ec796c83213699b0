package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;
import com.telviro.integrationagent.exceptions.EndpointRemovalException;
import com.telviro.integrationagent.exceptions.NoInboundEndpointException;

import java.beans.ExceptionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import org.mule.umo.UMOComponent;
import org.mule.umo.UMODescriptor;
import org.mule.umo.UMOException;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.provider.UMOConnector;

/**
 * Provides services for manipulating a Mule application model.
 *
 */
public interface MuleHelper
{

   /**
    * A property-style name, not an address scheme. The Axis endpoints built by the implementation
    * are addressed by prefixing "axis:" to the normalized request URI, and that prefix is a
    * separate constant.
    */
   String AXIS_ENDPOINT_PREFIX = "endpoint.axis";


   /**
    * Describes the status of the application model.
    */
   enum AppModelStatus
   {
      /**
       * Indicates the application model has not started initializing yet.
       */
      PRE_INTIALIZATION,
      /**
       * Indicates the application model is being initialized.
       */
      INITIALIZING,
      /**
       * Indicates the application model is initialized.
       */
      INITIALIZED,
      /**
       * Indicates the application model is stopping.
       */
      STOPPING,
      /**
       * Indicates the application model was stopped.
       */
      STOPPED
   }


   /**
    * An object that registers interest in the MuleManager-related events.
    */
   interface MuleManagerListener extends EventListener
   {

      /**
       * Indicates the Mule Manager was just started.
       */
      void started();


      /**
       * Indicates the Mule Manager is stopping.
       */
      void stopping();
   }


   /**
    * An object that registers interest in the application model-related
    * events.
    */
   interface AppModelListener extends EventListener
   {

      /**
       * Indicates the application model is currently being initialized.
       */
      void initialize();


      /**
       * Indicates the application model is about to start its components.
       */
      void start();


      /**
       * Indicates the application model is currently stopping.
       */
      void stop();


      /**
       * Indicates the application model was just stopped.
       */
      void stopped();
   }


   /**
    * Add an AppModelListener to the listener list.
    * 
    * @param listener
    *           the AppModelListener to be added
    * @throws NullArgumentException
    *            when {@code listener} is {@code null}
    */
   void addAppModelListener(AppModelListener listener);


   /**
    * Add a MuleManagerListener to the listener list.
    * 
    * @param listener
    *           the MuleManagerListener to be added
    * @throws NullArgumentException
    *            when {@code listener} is {@code null}
    */
   void addMuleManagerListener(MuleManagerListener listener);


   /**
    * Create a UMODescriptor from a POJO.
    * 
    * @param pojo
    *           the object to use as the component instance
    * @param name
    *           the name of the component
    * @return a UMODescriptor backed with the POJO
    * @throws NullArgumentException
    *            when either argument is {@code null}
    * @throws EmptyStringArgumentException
    *            when {@code name} is empty once leading and trailing
    *            whitespace is removed
    */
   UMODescriptor createDescriptor(Object pojo, String name);


   /**
    * Add an inbound endpoint to a descriptor.
    * 
    * <p>
    * The URI scheme is required.
    * </p>
    * 
    * @param desc
    *           the descriptor to receive a new inbound endpoint
    * @param url
    *           the incoming URI
    * @return the new inbound endpoint
    * @throws NullArgumentException
    *            when either argument is {@code null}
    * @throws EndpointConnectionException
    *            when the new endpoint was processed successfully and its
    *            component is started but the new endpoint could not be
    *            connected successfully
    * @throws URISyntaxException
    *            when a URI error occurs
    * @throws UMOException
    *            when any other UMO error occurs
    */
   UMOEndpoint addEndpoint(UMODescriptor desc, URI url) throws URISyntaxException, UMOException,
                                                       EndpointConnectionException;


   /**
    * Add a synchronous Axis endpoint to a descriptor.
    * 
    * <p>
    * The URI scheme and authority are required. The query and fragment are not
    * allowed.
    * </p>
    * 
    * @param desc
    *           the descriptor to receive a new inbound Axis endpoint
    * @param url
    *           the request URI
    * @return the new inbound Axis endpoint
    * @throws NullArgumentException
    *            when either argument is {@code null}
    * @throws EndpointConnectionException
    *            when the new endpoint was processed successfully and its
    *            component is started but the new endpoint could not be
    *            connected successfully
    * @throws URISyntaxException
    *            when a URI error occurs
    * @throws UMOException
    *            when any other UMO error occurs
    */
   UMOEndpoint addAxisEndpoint(UMODescriptor desc, URI url) throws URISyntaxException, UMOException,
                                                           EndpointConnectionException;


   /**
    * Add an inbound endpoint to a descriptor for a timer.
    * 
    * @param desc
    *           the descriptor to receive a new inbound endpoint
    * @param name
    *           the schedule name
    * @param repeatInterval
    *           the number of milliseconds between each timer message
    * @return the new inbound endpoint
    * @throws NullArgumentException
    *            when {@code desc} or {@code name} is {@code null}
    * @throws EmptyStringArgumentException
    *            when {@code name} is empty once leading and trailing whitespace
    *            is removed
    * @throws IllegalArgumentException
    *            when {@code repeatInterval <= 0}
    * @throws UMOException
    *            when any other UMO error occurs
    */
   UMOEndpoint addQuartzEndpoint(UMODescriptor desc, String name, long repeatInterval) throws UMOException;


   /**
    * Set the exception strategy of a descriptor. A {@code null} strategy
    * selects the default component exception strategy.
    * 
    * @param desc
    *           the descriptor to be affected
    * @param strategy
    *           a strategy to set
    * @throws NullArgumentException
    *            when {@code desc} is {@code null}
    */
   void setExceptionStrategy(UMODescriptor desc, ExceptionListener strategy);


   /**
    * Set the message interceptors of a component. A {@code null} array clears
    * the interceptors.
    * 
    * @param desc
    *           the descriptor to be given interceptors
    * @param interceptors
    *           any Mule interceptors
    * @throws NullArgumentException
    *            when {@code desc} is {@code null}
    */
   void setInterceptors(UMODescriptor desc, UMOInterceptor[] interceptors);


   /**
    * Add new properties to a component's descriptor.
    * 
    * <p>
    * If this operation is invoked more than once for a particular descriptor,
    * the most recently added properties take precedence over any previously
    * added properties.
    * </p>
    * 
    * @param desc
    *           the descriptor to be setting properties for
    * @param props
    *           properties to add
    * @throws NullArgumentException
    *            when {@code desc} or {@code props} is {@code null}
    */
   void addProperties(UMODescriptor desc, Map<String, ?> props);


   /**
    * Add new properties to an endpoint.
    * 
    * <p>
    * If this operation is invoked more than once for a particular endpoint, the
    * most recently added properties take precedence over any previously added
    * properties.
    * </p>
    * 
    * @param endpoint
    *           the endpoint to be setting properties for
    * @param props
    *           properties to add
    * @throws NullArgumentException
    *            when {@code endpoint} or {@code props} is {@code null}
    */
   void addProperties(UMOEndpoint endpoint, Map<String, ?> props);


   /**
    * Register a component for the given descriptor in the application model.
    * 
    * <p>
    * The descriptor is renamed by appending a number when its name is already
    * in use.
    * </p>
    * 
    * <p>
    * Must be synchronized. Otherwise, it might be possible for two components
    * created near the same time to have the same name.
    * </p>
    * 
    * @param desc
    *           the descriptor of the component
    * @return a registered Mule-managed component
    * @throws NullArgumentException
    *            when {@code desc} or {@code name(desc)} is {@code null}
    * @throws EmptyStringArgumentException
    *            when {@code name(desc)} is empty once leading and trailing
    *            whitespace is removed
    * @throws IllegalStateException
    *            when {@code state} is
    *            {@link AppModelStatus#PRE_INTIALIZATION PRE_INTIALIZATION}
    * @throws UMOException
    *            when a UMO error occurs
    */
   UMOComponent createComponent(UMODescriptor desc) throws UMOException;


   /**
    * Unregister the given component from the Mule application model.
    * 
    * @param comp
    *           the component to remove
    * @return {@code true} when {@code comp} was removed; {@code false}
    *         otherwise
    * @throws NullArgumentException
    *            when the argument is {@code null}
    * @throws UMOException
    *            when a UMO error occurs
    * @see #createComponent(UMODescriptor)
    */
   boolean removeComponent(UMOComponent comp) throws UMOException;


   /**
    * Locate a component in the Mule application model given the component's
    * instance.
    * 
    * @param pojo
    *           the component instance
    * @return the component associated with the given instance
    * @throws ComponentNotFoundException
    *            when there is no component for the given object
    * @throws NullArgumentException
    *            when the argument is {@code null}
    * @see #createComponent(UMODescriptor)
    * @see #createDescriptor(Object, String)
    */
   UMOComponent getComponent(Object pojo) throws ComponentNotFoundException;


   /**
    * Get the first inbound endpoint for the given component.
    * 
    * <p>
    * If you're interested in all of the endpoints, see
    * {@link #getInboundEndpoints(UMOComponent) getInboundEndpoints}.
    * </p>
    * 
    * @param comp
    *           a UMO component
    * @return the inbound endpoint
    * @throws NullArgumentException
    *            when the argument is {@code null}
    * @throws NoInboundEndpointException
    *            when there is no inbound endpoint for the given component
    */
   UMOEndpoint getInboundEndpoint(UMOComponent comp) throws NoInboundEndpointException;


   /**
    * Get the inbound endpoints for the given component.
    * 
    * @param comp
    *           a UMO component
    * @return a read-only list of the component's inbound endpoints
    * @throws NullArgumentException
    *            when the argument is {@code null}
    */
   List<UMOEndpoint> getInboundEndpoints(UMOComponent comp);


   /**
    * Remove an inbound endpoint from a descriptor.
    * 
    * @param desc
    *           a descriptor for a component
    * @param endpoint
    *           the inbound endpoint for the component
    * @return {@code true} when the descriptor has been changed;
    *         {@code false} when the given endpoint was absent from the
    *         descriptor before this method was called
    * @throws EndpointRemovalException
    *            when the descriptor was successfully updated but its associated
    *            component was started and that component could not be
    *            disconnected successfully
    * @throws NullArgumentException
    *            when either argument is {@code null}
    */
   boolean removeInboundEndpoint(UMODescriptor desc, UMOEndpoint endpoint) throws EndpointRemovalException;


   /**
    * Get the current application model status.
    * 
    * @return the application model status
    */
   AppModelStatus getAppModelStatus();


   /**
    * Look up a connector by name.
    * 
    * @param name
    *           the name of the connector
    * @return the corresponding connector
    */
   UMOConnector getConnector(String name);
}
