/*
 * Chooses the APXML exchange interval from a busy/quiet state machine. It starts busy; each empty
 * exchange while busy counts countdownToQuiet down, and when that drops below 1 the state turns
 * quiet, while any non-empty exchange makes it busy again and restarts the countdown from
 * emptyAPXMLExchangesCounter. getExchangeIntervalInSeconds then returns the busy or quiet
 * interval, or the fixed original interval once switchToOriginalHeartbeat has been called.
 */
package com.telviro.integrationagent;

import java.util.concurrent.atomic.AtomicInteger;

public class ConfigurationManagerImpl extends IntegrationAgentObject implements ConfigurationManager
{
  private AtomicInteger quietIntervalInSeconds = new AtomicInteger(IA_POLLING_INTERVAL_QUIET_DEFAULT);
  private AtomicInteger busyIntervalInSeconds = new AtomicInteger(IA_POLLING_INTERVAL_BUSY_DEFAULT);
  /**
   * Holds the number of consecutive empty exchanges allowed before going quiet; countdownToQuiet
   * is the value that moves.
   */
  private AtomicInteger emptyAPXMLExchangesCounter = new AtomicInteger(IA_POLLING_MAX_EMPTY_EXCHANGES_DEFAULT);

  /**
   * Starts at the default rather than at emptyAPXMLExchangesCounter, so a threshold set before the
   * first non-empty exchange takes effect only when setCurrentStateBusy next runs.
   */
  private AtomicInteger countdownToQuiet = new AtomicInteger(IA_POLLING_MAX_EMPTY_EXCHANGES_DEFAULT);  
  private boolean isBusy = true;
  private boolean usingEnhancedHertbeat = true;
  private AtomicInteger originalAPXMLExchangeInterval = new AtomicInteger(3);
    
  public int getQuietIntervalInSeconds()
  {
    return quietIntervalInSeconds.get();
  }

  public void setQuietIntervalInSeconds(int value)
  {
    this.quietIntervalInSeconds.set(value);
  }

  public int getBusyIntervalInSeconds()
  {
    return busyIntervalInSeconds.get();
  }

  public void setBusyIntervalInSeconds(int value)
  {
    this.busyIntervalInSeconds.set(value);
  }
  
  public void setEmptyAPXMLExchangesCounter(int value)
  {
    this.emptyAPXMLExchangesCounter.set(value);
  }

  public int getEmptyAPXMLExchangesCounter()
  {
    return this.emptyAPXMLExchangesCounter.get();
  }
  
  public int getCountdownToQuiet()
  {
    return this.countdownToQuiet.get();
  }

  public void emptyAPXMLExchangeHappened()
  {
    // With the default threshold of 10, ten empty exchanges in a row take the countdown from 10 to
    // 0 and the tenth switches to quiet; when already quiet, the short-circuit leaves the
    // countdown at 0.
    if (isCurrentStateBusy() && countdownToQuiet.decrementAndGet() < 1)
    {
      setCurrentStateQuiet();
    }
  }
  
  public void nonEmptyAPXMLExchangeHappened()
  {
    setCurrentStateBusy();
  }
  
  public int getExchangeIntervalInSeconds()
  {
    if (isUsingEnhancedHeartbeat())
    {
      if (isCurrentStateBusy())
      {
        return getBusyIntervalInSeconds();
      }
      else
      {
        return getQuietIntervalInSeconds();
      }
    }
    else
    {
      return getOriginalAPXMLExchangeInterval();
    }
  }

  public boolean isCurrentStateBusy()
  {
    return isBusy;
  }
  
  public void setCurrentStateBusy()
  {
    if (isCurrentStateQuiet())
    {
      getLogger().debug(LogMessages.CONFIGURATION_MANAGER_TRANSITION_FROM_QUIET_TO_BUSY);
    }
    isBusy = true;
    // Resetting even when already busy is what lets each non-empty exchange restart the countdown;
    // a threshold of 0 or less gives a countdown that the next empty exchange pushes below 1.
    countdownToQuiet.set(emptyAPXMLExchangesCounter.get());
  }

  public boolean isCurrentStateQuiet()
  {
    return !isBusy;
  }
  
  public void setCurrentStateQuiet()
  {
    if (isCurrentStateBusy())
    {
      getLogger().debug(LogMessages.CONFIGURATION_MANAGER_TRANSITION_FROM_BUSY_TO_QUIET);
    }
    isBusy = false;
    // Zero marks that no countdown is running; toString omits it in the quiet state.
    countdownToQuiet.set(0);
  }

  public boolean isUsingEnhancedHeartbeat()
  {
    return usingEnhancedHertbeat;
  }

  public boolean isUsingOriginalHeartbeat()
  {
    return !usingEnhancedHertbeat;
  }
  
  public void switchToOriginalHeartbeat()
  {
    usingEnhancedHertbeat = false;
  } 
  
  public void switchToEnhancedHeartbeat()
  {
    usingEnhancedHertbeat = true;
  }

  public int getOriginalAPXMLExchangeInterval()
  {
    return originalAPXMLExchangeInterval.get();
  }

  public void setOriginalAPXMLExchangeInterval(int value)
  {
    originalAPXMLExchangeInterval.set(value);
  }
   
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (usingEnhancedHertbeat)
    {
      sb.append("Using enhanced heartbeat. Current state is ");
      if (isBusy)
        sb.append("busy ");
      else
        sb.append("quiet ");
      sb.append("quietIntervalInSeconds=" + quietIntervalInSeconds.get())
        .append(" busyIntervalInSeconds=" + busyIntervalInSeconds.get())
        .append(" emptyAPXMLExchangesCounter=" + emptyAPXMLExchangesCounter.get());
      if (isBusy)
      {
        sb.append(" countdownToQuiet=" + countdownToQuiet.get());
      }
    }
    else
    {
      sb.append("Using original heartbeat. Current state is ");
      sb.append("originalAPXMLExchangeInterval=" + originalAPXMLExchangeInterval.get());
    }  
    return sb.toString();
  }
}
