package com.telviro.integrationagent;

/**
 * Empty callbacks, so subclasses override only the Mule lifecycle events they care about.
 */
public abstract class AppModelListenerAdapter implements MuleHelper.AppModelListener
{
  public void initialize()
  {
    // Subclasses should override this method if they want to be notified as each Mule component is
    // initialized.
  }

  public void start()
  {
    // Subclasses should override this method if they want to be notified as Mule starts the
    // components of the application model.
  }

  public void stop()
  {
    // Subclasses should override this method if they want to be notified as Mule stops.
  }

  public void stopped()
  {
    // Subclasses should override this method if they want to be notified when Mule has stopped.
  }
}
