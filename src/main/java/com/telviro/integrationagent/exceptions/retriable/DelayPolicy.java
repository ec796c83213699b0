package com.telviro.integrationagent.exceptions.retriable;

/**
 * This interface defines how to calculate the delay between retry attempts.
 * 
 */
public interface DelayPolicy {
  public abstract long getDelay(int numAttempts, long lastDelay);
  public abstract String toString();
}
