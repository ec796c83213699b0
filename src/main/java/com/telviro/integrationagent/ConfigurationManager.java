/*
 * Defines the polling settings and the busy/quiet state that decide how often APXML exchanges run,
 * plus a switch between the enhanced heartbeat and an original fixed interval.
 */
package com.telviro.integrationagent;

public interface ConfigurationManager
{
  /**
   * Setting names for the three polling values; the matching defaults below give 60 and 10 seconds
   * and a limit of 10 empty exchanges.
   */
  public static final String IA_POLLING_INTERVAL_QUIET = "IA_POLLING_INTERVAL_QUIET";
  public static final String IA_POLLING_INTERVAL_BUSY = "IA_POLLING_INTERVAL_BUSY";
  public static final String IA_POLLING_MAX_EMPTY_EXCHANGES = "IA_POLLING_MAX_EMPTY_EXCHANGES";

  public static final int IA_POLLING_INTERVAL_QUIET_DEFAULT = 60;
  public static final int IA_POLLING_INTERVAL_BUSY_DEFAULT = 10;
  public static final int IA_POLLING_MAX_EMPTY_EXCHANGES_DEFAULT = 10;

  public int getQuietIntervalInSeconds();

  public void setQuietIntervalInSeconds(int value);

  public int getBusyIntervalInSeconds();

  public void setBusyIntervalInSeconds(int value);

  public void setEmptyAPXMLExchangesCounter(int value);

  public int getEmptyAPXMLExchangesCounter();

  public int getCountdownToQuiet();

  public void emptyAPXMLExchangeHappened();

  public void nonEmptyAPXMLExchangeHappened();

  /**
   * Returns the wait before the next exchange, chosen from the current state and heartbeat mode.
   */
  public int getExchangeIntervalInSeconds();

  public boolean isCurrentStateBusy();

  public void setCurrentStateBusy();

  public boolean isCurrentStateQuiet();

  public void setCurrentStateQuiet();

  public boolean isUsingEnhancedHeartbeat();

  public boolean isUsingOriginalHeartbeat();

  public void switchToOriginalHeartbeat();

  public void switchToEnhancedHeartbeat();

  public void setOriginalAPXMLExchangeInterval(int value);

  public int getOriginalAPXMLExchangeInterval();
}
