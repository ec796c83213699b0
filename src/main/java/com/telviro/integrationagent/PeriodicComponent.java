package com.telviro.integrationagent;

/**
 * Describes something which periodically reoccurs.
 *
 */
public interface PeriodicComponent
{

   /**
    * Start the component.
    */
   void start();


   /**
    * Stop the component.
    * 
    * @throws InterruptedException
    *            when interrupted while stopping
    */
   void stop() throws InterruptedException;
}
