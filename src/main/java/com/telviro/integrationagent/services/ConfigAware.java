package com.telviro.integrationagent.services;

import com.telviro.integrationagent.config.ServiceConfig;

import org.apache.log4j.Logger;

/**
 * Indicates that a component or class receives its service configuration and
 * logger from the Integration Agent.
 */
public interface ConfigAware {

   /**
    * Sets the service configuration.
    * 
    * @param config The service configuration
    */
   void setConfig(ServiceConfig config);
   
   
   /**
    * Sets the appropriate service log.
    * 
    * @param logger The appropriate log4j logger to use
    */
   void setLogger(Logger logger);
   
}
