package com.telviro.integrationagent.exceptions.retriable;

/**
 * This base class simply delegates delay calculations to the DelayPolicy, 
 * allowing subclasses to provide only the isRetriable() method to define 
 * the condition determining whether another attempt is allowed.
 * 
 */
public abstract class AbstractRetryPolicy implements RetryPolicy {

  //
  // Fields
  //

  /** 
   * The policy used to calculate delays between retry attempts.
   */
  private DelayPolicy delayPolicy;

  //
  // Constructors
  //

  protected AbstractRetryPolicy(DelayPolicy delayPolicy) {
    if (delayPolicy == null) {
      throw new IllegalArgumentException("delayPolicy null");
    }
    this.delayPolicy = delayPolicy;
  }

  //
  // Business Methods
  //

  /**
   * {@inheritDoc}
   */
  public long getDelay(int numAttempts, long lastDelay) {
    return delayPolicy.getDelay(numAttempts, lastDelay);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return delayPolicy.toString();
  }
}
