package com.telviro.integrationagent;

/**
 * A default implementation of the MuleManagerListener interface, for use by the
 * clients that don't want to implement all of the methods contained in the base
 * MuleManagerListener interface.
 *
 */
public abstract class MuleManagerListenerAdapter implements MuleHelper.MuleManagerListener
{

   /**
    * These do nothing, so subclasses override only the manager events they care about.
    */
   @Override
   public void started()
   {}


   @Override
   public void stopping()
   {}
}
