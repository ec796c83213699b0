package com.telviro.integrationagent.exceptions.retriable;

/**
 * Retries are permitted up to a maximum number of attempts.
 * 
 */
public class MaxAttemptRetryPolicy extends AbstractRetryPolicy {

  //
  // Fields
  //

  /** The maximum number of attempts to be made. */
  int maxAttempts;

  //
  // Constructors
  //

  public MaxAttemptRetryPolicy(int maxAttempts, DelayPolicy delayPolicy) {
    super(delayPolicy);
    if (maxAttempts < 1) {
      throw new IllegalArgumentException("maxAttempts < 1");
    }
    this.maxAttempts = maxAttempts;
  }

  //
  // Business Methods
  //

  /* (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.RetryPolicy#isRetriable(int, long)
   */
  public boolean isRetriable(int numAttempts, long firstAttemptTimestamp) {
    return numAttempts < maxAttempts;
  }

  /*
   * (non-Javadoc)
   * @see com.telviro.integrationagent.exceptions.retriable.AbstractRetryPolicy#toString()
   */
  public String toString() {
    return LogMessages.MAX_ATTEMPT_RETRY_POLICY.getLogMessage(
      maxAttempts, super.toString());
  }
}
