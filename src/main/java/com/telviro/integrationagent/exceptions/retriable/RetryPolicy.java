package com.telviro.integrationagent.exceptions.retriable;

/**
 * This interface is used by the APClient when retrying failed requests, and it 
 * extends the DelayPolicy interface with an additional method that can be used 
 * to determine whether another attempt should be allowed, allowing policies 
 * based on time as well as number of attempts.
 * 
 */
public interface RetryPolicy extends DelayPolicy {

  /**
   * Determines whether another attempt should be allowed.
   */
  public boolean isRetriable(int numAttempts, long firstAttemptTimestamp);

}
