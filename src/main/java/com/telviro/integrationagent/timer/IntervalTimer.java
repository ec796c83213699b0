package com.telviro.integrationagent.timer;

import java.util.concurrent.TimeUnit;

/**
 * Interface to allow control over a running interval timer. Implementations 
 * can be made as resilient as needed.
 */
public interface IntervalTimer
{
  /**
   * Starts the firing of the timer.
   */
	public void start();
  /**
   * Instructs the timer to shutdown.
   */
  public void shutdown();
  /**
   * Waits for the timer to complete shutdown.
   * 
   * @return boolean true if the timer successfully shutdown, false if a timeout
   * has occurred.
   */
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
  /**
   * Is the timer shutdown
   * 
   * @return boolean True if the timer has been commanded to shutdown, false
   * if it has not been shutdown 
   */
  public boolean isShutdown();
  /**
   * Is the timer completely shutdown
   * 
   * @return boolean True if the timer has completely shutdown, false if the 
   * worker thread is still processing or pending termination
   */
  public boolean isTerminated();
  /**
   * Dynamically updates the delay interval.
   * 
   * <p>The delay is the time delta between the ending time of a command 
   * invocation, and the beginning of a subsequent invocation.
   *
   * @param interval The new delay between successive invocations of the timer.
   * @param unit The time unit of the delay parameter.
   */
  public void updateInterval(long interval, TimeUnit unit);
}
