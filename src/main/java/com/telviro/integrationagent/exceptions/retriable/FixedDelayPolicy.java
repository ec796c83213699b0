package com.telviro.integrationagent.exceptions.retriable;

import java.util.concurrent.TimeUnit;

/**
 * This policy instructs the client to wait for a fixed length of time between 
 * retry attempts.
 * 
 */
public class FixedDelayPolicy implements DelayPolicy {

  //
  // Fields
  //

  /** The delay length, in milliseconds. */
  private long delayMillis;

  //
  // Constructors
  //

  public FixedDelayPolicy(long delayMillis) {
    if (delayMillis < 0) {
      throw new IllegalArgumentException("delayMillis < 0");
    }
    this.delayMillis = delayMillis;
  }

  //
  // Business Methods
  //

  /*
   * (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.DelayPolicy#getDelay(int, long)
   */
  public long getDelay(int numAttempts, long lastDelay) {
    return delayMillis;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return LogMessages.FIXED_DELAY_POLICY.getLogMessage(
      TimeUnit.MILLISECONDS.toSeconds(delayMillis));
  }
}
