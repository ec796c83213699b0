package com.telviro.integrationagent.services;

/**
 * A component that implements this interface is given the
 * {@link ServiceProxy} for the Integration Service with which it is
 * associated.
 */
public interface ProxyAware {

   /**
    * Sets the service proxy.
    * 
    * @param proxy The proxy.
    */
   void setProxy(ServiceProxy proxy);
}
