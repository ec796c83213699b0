package com.telviro.integrationagent.services;

/**
 * A component that implements this interface supports the base life-cycle
 * operations of all services: startup, shutdown, suspend, resume and interrupt.
 */
public interface LifeCycleAware {

   /**
    * Starts the service. 
    * 
    * @throws Exception
    *           Indicate a failure during startup
    */
   public void startup() throws Exception;
   
   /**
    * Shuts the service down.
    * 
    * @throws Exception
    *           Indicate a failure during shutdown
    */
   public void shutdown() throws Exception;
   
   /**
    * Suspends the service.
    * 
    * @throws Exception
    *           Indicate a failure during suspension
    */
   public void suspend() throws Exception;
   
   /**
    * Resumes a suspended service.
    * 
    * @throws Exception
    *           Indicate a failure during resume
    */
   public void resume() throws Exception;
   
   /**
    * Interrupts the service.  Worker threads may encounter
    * {@link com.telviro.integrationagent.exceptions.ServiceInterruptedException}.
    * 
    * @throws Exception
    *           Indicate a failure during interruption
    */
   public void interrupt() throws Exception;
   
}
