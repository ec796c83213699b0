package com.telviro.integrationagent.exceptions.retriable;

import java.util.concurrent.TimeUnit;

/**
 * This policy instructs the client to wait for one delay length after the 
 * first attempt, and then exponentially increase the delay time for each 
 * subsequent attempt.
 * 
 */
public class ExponentialDelayPolicy implements DelayPolicy {

  //
  // Fields
  //

  /** The first delay length, in milliseconds. */
  private long delayMillis;

  /** The maximum allowed delay length, in milliseconds. */
  private long maxDelayMillis;

  /** The retry delay will be multiplied by this factor after each 
   * attempt (value must be >= 1). */
  private double growthFactor;

  //
  // Constructors
  //

  public ExponentialDelayPolicy(long delayMillis, long maxDelayMillis,
    double growthFactor) {

    if (delayMillis <= 0)
      throw new IllegalArgumentException("delayMillis <= 0");

    if (maxDelayMillis < delayMillis)
      throw new IllegalArgumentException("maxDelayMillis < delayMillis");

    if (growthFactor < 1.0)
      throw new IllegalArgumentException("growthFactory < 1.0");

    this.delayMillis = delayMillis;
    this.maxDelayMillis = maxDelayMillis;
    this.growthFactor = growthFactor;
  }

  //
  // Business Methods
  //

  /*
   * (non-Javadoc)
   * @see
   * com.telviro.integrationagent.exceptions.retriable.DelayPolicy#getDelay(int, long)
   */
  public long getDelay(int numAttempts, long lastDelay) {
    if (numAttempts == 1)
      return delayMillis;
    else
      return Math.min(maxDelayMillis, (long) (growthFactor * lastDelay));
  }

  /* (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.DelayPolicy#toString()
   */
  public String toString() {
    return LogMessages.EXPONENTIAL_DELAY_POLICY.getLogMessage(
      TimeUnit.MILLISECONDS.toSeconds(delayMillis),
      growthFactor,
      TimeUnit.MILLISECONDS.toSeconds(maxDelayMillis));
  }
}
