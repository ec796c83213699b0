package com.telviro.integrationagent.exceptions.retriable;

/**
 * This exception subclass should be thrown when a transient error occurs, such 
 * as when sending a packet on a network or making a call to the TelviRo 
 * server.  A retry attempt may succeed in such cases.
 * 
 * This exception also carries a RetryPolicy object, which can be used to 
 * determine whether to retry.
 * 
 */
public class RetriableException extends Exception {

  //
  // Fields
  //

  private RetryPolicy retryPolicy;

  // ===========================================================================
  // Construction
  // ===========================================================================

  public RetriableException(Throwable cause, RetryPolicy retryPolicy) {
    super(cause);
    if (retryPolicy == null) {
      throw new IllegalArgumentException("retryPolicy null");
    }
    this.retryPolicy = retryPolicy;
  }

  public RetriableException(
    Throwable cause, int maxAttempts, long delayMillis) {

    this(cause, 
         new MaxAttemptRetryPolicy(
           maxAttempts, 
           new FixedDelayPolicy(
             delayMillis)));
  }

  // ===========================================================================
  // Business Methods
  // ===========================================================================

  public RetryPolicy getRetryPolicy() {
    assert(retryPolicy != null);
    return retryPolicy;
  }

}
