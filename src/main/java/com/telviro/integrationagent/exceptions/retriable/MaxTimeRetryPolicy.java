package com.telviro.integrationagent.exceptions.retriable;

import java.util.concurrent.TimeUnit;

/**
 * Retries are permitted for a maximum length of time, after which retries are 
 * no longer allowed.
 * 
 */
public class MaxTimeRetryPolicy extends AbstractRetryPolicy {

  //
  // Fields
  //

  /** The maximum length for which retries will be allowed, in milliseconds. */
  long maxElapsedMillis;

  //
  // Constructors
  //

  public MaxTimeRetryPolicy(long maxElapsedMillis, DelayPolicy delayPolicy) {
    super(delayPolicy);
    if (maxElapsedMillis <= 0) {
      throw new IllegalArgumentException("maxElapsedMillis < 1");
    }
    this.maxElapsedMillis = maxElapsedMillis;
  }

  //
  // Business Method
  //

  /* (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.RetryPolicy#isRetriable(int, long)
   */
  public boolean isRetriable(int numAttempts, long firstAttemptTimestamp) {
    return System.currentTimeMillis() - firstAttemptTimestamp < maxElapsedMillis;
  }

  /*
   * (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.AbstractRetryPolicy#toString()
   */
  public String toString() {
    return LogMessages.MAX_TIME_RETRY_POLICY.getLogMessage(
      TimeUnit.MILLISECONDS.toSeconds(maxElapsedMillis), super.toString());
  }
}
