package com.telviro.integrationagent.timer;

import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the scheduled firing of a runnable command at fixed intervals.
 * 
 * <p>
 * The scheduler will try to maintain a set interval time by allowing a 
 * timeout to check if a worker thread was able to complete a runnable.  If it 
 * timed out, a new worker is created for the next scheduled iteration.
 * 
 * <p>
 * The scheduler is designed such that only one worker thread will be blocked 
 * by the command.  Any long running threads are simply abandoned in favor of 
 * freeing up available threads for the next iteration.
 * 
 * <dl>
 *  <dt> class <b>ResilientTimerImpl.WorkerThread</b>
 *  <dd> This nested class handles the command invocation, but is taken 
 *  out of (abandoned) commission if the proc timeout is exceeded.
 *  
 *  <dt> class <b>ResilientTimerImpl.FatalError</b>
 *  <dd> This nested class wraps uncaught exceptions of the controller 
 *  thread in an {@link Error}.
 *  
 *  <dt> class <b>ResilientTimerImpl.UnresponsiveWorkerException</b>
 *  <dd> This nested class is reported as an {@link Exception} when a 
 *  worker is abandoned.
 *  
 * </dl> 
 */
public class ResilientTimerImpl implements IntervalTimer
{
	/**
	 * Wraps an uncaught exception of the controller thread, indicating a 
	 * failure of the timer itself.
	 */
	public class FatalError 
	  extends Error
	{
    private static final long serialVersionUID = -77577395118251145L;

    public FatalError(Throwable ex)
	  {
	    super(ex);
	  }
	}
  
  /**
   * Reported for a worker thread that is abandoned because it did not 
   * complete its invocation in time; carries the worker's stack trace.
   */
  public class UnresponsiveWorkerException
    extends Exception
  {
    private static final long serialVersionUID = 3044412483358549306L;

    private UnresponsiveWorkerException(Thread worker)
    {
      assert worker != null;
      
      // Snapshots the abandoned worker's stack at the moment of abandonment, so the report shows
      // where the command was stuck.
      setStackTrace(worker.getStackTrace());
    }
  }
		
  /**
   * Synchronous queue communicates to the worker threads that they should 
   * invoke the runnable.  This queue ensures that any objects added must 
   * complete their current invocation before a new invocation occurs.
   */
  private SynchronousQueue<CountDownLatch> workQueue = new SynchronousQueue<CountDownLatch>();

	/**
	 * A logical name of the timer, used to name its threads.
	 */
	private String name;
	
	/**
	 * The runnable object which will be invoked according to the schedule.
	 * <p>
	 * If the runnable implementation is not thread-safe, be sure to avoid 
	 * creating multiple schedulers around a single instance of the command or 
	 * asynchronous behavior may occur.
	 */
	private Runnable command;

	/**
	 * The duration of time in milliseconds to pause between the completion of 
	 * one command invocation and the start of the next.
	 */
	private long delayMillis;
	
	/**
	 * Timeout to allow a thread to be running the job, if exceeded, it will be 
	 * abandoned in favor of the next scheduled iteration finding and assigning 
	 * an available thread.
	 */
	private long processTimeoutMillis;
		
	/**
	 * This handler will be applied to commanded worker threads in a timer 
	 * instance; it is intended to allow catching and logging of exceptions 
	 * from the commanded thread.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler;

	/**
	 * Indicates whether the scheduler has already been started.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * Indicates whether the scheduler has been shutdown, threads still 
	 * processing the runnable may complete their interval.
   */
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	
		
  /**
   * Acts as a count down semaphore to determine if shutdown implementation has 
   * been completed.  This counts down once.
   */
  private CountDownLatch terminatedLatch = new CountDownLatch(1);
	
	/**
	 * Worker thread naming sequence number.
	 */
	private AtomicInteger workerCounter = new AtomicInteger();

	/**
	 * Pointer to the current worker thread dispatching the runnable. At any time, 
	 * a thread can be abandoned if the timeout has elapsed.
	 */
	private WorkerThread currentWorker;
	
	/**
	 * Scheduling controller thread.  This thread schedules and coordinates 
	 * dispatching of the runnable.
	 */
	private Thread controllerThread;
	
	/**
	 * The interval delay monitor allows notification of a change to the 
	 * interval which may interrupt the quiet period, and allow the next 
	 * scheduling to occur sooner (or later).
	 */
	private Object delayMonitor = new Object();
	
	/**
	 * Create a runnable scheduler to invoke commands running on worker threads.
	 * <p>
	 * Interval can be modified dynamically by calling the updateInterval method.
	 * 
	 * @param name Name for the schedule that is used to name its threads.
	 * @param command The runnable object which will be invoked according to the 
	 * schedule.  If the runnable implementation is not thread-safe, be sure to 
	 * avoid creating multiple schedulers around a single instance of the command 
	 * or asynchronous behavior may occur.
	 * @param delay Duration of the interval passed between successive 
	 * invocations of the command timer. 
	 * @param processTimeout The duration of time allowing command invocation to 
	 * run before considering this thread abandoned in favor of the next 
	 * scheduled invocation.
	 * @param unit Represents the duration of the delay and timeout parameters.
	 * @param exceptionHandler Handles uncaught exceptions from the runnable.
	 */
	public ResilientTimerImpl(String name
	                      ,Runnable command
	                      ,long delay
	                      ,long processTimeout
	                      ,TimeUnit unit
	                      ,Thread.UncaughtExceptionHandler exceptionHandler)
	{	  
		this.name = name;
		this.command = command;
		// Conversion truncates finer units and saturates at Long.MAX_VALUE. For example, 5 SECONDS
		// gives 5000 ms and 999 MICROSECONDS gives 0 ms.
		this.delayMillis = TimeUnit.MILLISECONDS.convert(delay, unit);		
		this.processTimeoutMillis = TimeUnit.MILLISECONDS.convert(processTimeout, unit);
		this.exceptionHandler = exceptionHandler;
	}

	@Override
	public void start()
	{
		// Repeated calls do nothing. A call after shutdown still starts both threads, but the
		// controller skips its loop and terminates at once.
		if (started.compareAndSet(false, true))
		{
			// A worker must exist before the controller runs, because the controller's finally
			// block interrupts currentWorker.
			restartWorker();			
			startController();
		}
	}
	
	@Override
	public void shutdown()
	{
		// The flag is set before the notify, so a controller woken in waitForDelay sees shutdown
		// and leaves early. An offer or completion wait already in progress still runs to its own
		// timeout.
		shutdown.set(true);
    synchronized (delayMonitor)
		{
      delayMonitor.notifyAll();
		}
	}
	
	@Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
  {
    return terminatedLatch.await(timeout, unit);
	}

  @Override
  public boolean isShutdown()
  {
    return shutdown.get();
  }
  
  @Override
  public boolean isTerminated()
  {
    // Becomes true once the controller has left its loop. The interrupted worker may still be
    // inside the command at that point.
    return terminatedLatch.getCount() == 0;
  }
  
	/**
	 * Dynamically update the delay interval.  This occurs immediately.
	 * <p>
	 * The current implementation is only concerned with a delay occurring 
	 * <strong>between the completion of the previous command invocation before 
	 * the start of the next</strong> command invocation.
	 * 
   * @param interval New duration of the interval passed between successive 
   * invocations of the command timer. 
   * @param unit Represents the duration of the delay parameters.
	 */
	@Override
	public void updateInterval(long interval, TimeUnit unit)
	{
	  synchronized (delayMonitor)
    {
	    // Done under the monitor, so a waiting controller re-reads the delay. For example, if
	    // 10000 ms have passed, a new 5000 ms delay ends the wait at once, while a new 120000 ms
	    // delay extends it to 110000 ms more.
	    this.delayMillis = TimeUnit.MILLISECONDS.convert(interval, unit);
	    delayMonitor.notifyAll();
    }
	}
	
	//------ Internal resources -----------------------------------------------

	/**
	 * Returns the name passed to this timer
	 */
	private String getName()
	{
	  return name;
	}
	
	/**
	 * Returns the command being scheduled passed to this timer
	 */
	private Runnable getCommand()
	{
		return command;
	}

	/**
	 * Returns delay interval (in milliseconds) passed to this timer
	 */
	private long getDelayMillis()
	{
		return delayMillis;
	}

	/**
	 * Returns process timeout interval (in milliseconds) passed to this timer
	 */
	private long getProcessTimeoutMillis()
	{
		return processTimeoutMillis;
	}

	/**
	 * Get handle to currently executing worker thread 
	 */
	private WorkerThread getCurrentWorker()
	{
		return currentWorker;
	}
		
	/**
	 * Get handle to the passed exception handler
	 */
	private Thread.UncaughtExceptionHandler getExceptionHandler()
	{
		return exceptionHandler;
	}
	
	/**
	 * Get a fatal exception handler that will simply wrap the 
	 * exceptions in a timer fatal error exception to indicate an 
	 * error with the timer itself 
	 */
	private Thread.UncaughtExceptionHandler getFatalExceptionHandler()
	{			
		return new Thread.UncaughtExceptionHandler(){

			@Override
			public void uncaughtException(Thread t, Throwable ex)
			{
				// The same handler given to the workers receives controller failures, wrapped in
				// FatalError so they can be told apart from command failures.
				getExceptionHandler().uncaughtException(t, new FatalError(ex));
			}			
		};
	}
	
	/**
	 * Kicks off the controller thread
	 */
	private void startController()
	{
		controllerThread = new Thread(new Runnable(){

			@Override
			public void run()
			{
			  try
			  {
    			while (!shutdown.get())
    			{
    			  try
    				{
    					CountDownLatch completeLatch = new CountDownLatch(1);
    					// SynchronousQueue.offer succeeds only if a worker takes the latch within
    					// the delay. If no worker is waiting in take, it is treated as stuck. With
    					// a delay of 0, the offer succeeds only when a worker is already blocked
    					// in take.
    					if (workQueue.offer(
    					                    completeLatch
                              ,getDelayMillis()
                              ,TimeUnit.MILLISECONDS))
    					{
    					  //Command did not complete within the process timeout; 
    					  //restart worker
    						if (!completeLatch.await(getProcessTimeoutMillis(), TimeUnit.MILLISECONDS))
    							restartWorker();
    						else
    						{
    						  //We can wait our delay period
    							waitForDelay();
    						}
    					}
    					else
    						restartWorker();					
    				}
    				catch (InterruptedException ex)
    				{
    				  //Silent IE on the interruption object, we should 
    				  //only be interrupted if asked to terminate
    				}    				
    			}
			  }
			  finally
			  {			    
			    //The controller is terminating; stop the current worker and 
			    //signal termination.
		      Thread existingWorker = currentWorker;
		      currentWorker = null;
		      
		      // Wakes the worker if it is blocked in take. A command that ignores interrupts keeps
		      // running.
		      existingWorker.interrupt();

		      // Counted down once only, releasing every awaitTermination caller.
		      terminatedLatch.countDown();
		    }
			}
			
			private void waitForDelay() throws InterruptedException
			{
			  // The start time is taken once, so notifications and spurious wakeups shorten the
			  // remaining wait instead of restarting it.
			  long beginTimeMillis = System.currentTimeMillis();

        synchronized(delayMonitor)
        {
          long elapsed = System.currentTimeMillis() - beginTimeMillis;
          // The loop condition keeps the wait argument above 0, since wait(0) would block until
          // notified.
          while (!shutdown.get() && elapsed < getDelayMillis())
          {
            delayMonitor.wait(getDelayMillis() - elapsed);
            elapsed = System.currentTimeMillis() - beginTimeMillis;
          }
        }				
			}
		});

		controllerThread.setName(MessageFormat.format(CONTROLLER_THREAD_NAME_TEMPLATE, getName()));
		// Daemon threads do not keep the JVM alive, so a timer that is never shut down does not
		// block exit.
		controllerThread.setDaemon(true);  
		//any failure of the controller is fatal to the timer
		controllerThread.setUncaughtExceptionHandler(getFatalExceptionHandler());
		controllerThread.start();
	}
	
	/**
	 * Kicks off a new worker thread.  The current thread is abandoned, whether it 
	 * ever returns before this process is killed.
	 */
	private void restartWorker()
	{
	  Thread existingWorker = currentWorker;
	  // The new worker is published before the old one is interrupted, so the old worker's loop
	  // check fails and it exits instead of taking more work.
	  currentWorker = new WorkerThread();

	  //Abandon the existing worker, disturb it if it's not doing anything
	  if (existingWorker != null)
	  {
      // The abandoned worker is reported to the handler as an UnresponsiveWorkerException before
      // being interrupted.
      getExceptionHandler().uncaughtException(existingWorker, new UnresponsiveWorkerException(existingWorker));
	    existingWorker.interrupt();
	  }
		
	  currentWorker.start();
	}
	
	/**
	 * Each worker thread runs innocuously in the background.  Once invoked, it 
	 * takes the next queued invocation from the controller and processes it.
	 */
	private class WorkerThread
		extends Thread
	{
		WorkerThread()
		{
			// MessageFormat applies locale number grouping. For a timer named "poller", worker 3
			// is "poller-3", and worker 1234 is "poller-1,234" under an English locale.
			setName(MessageFormat.format(WORKER_NAME_TEMPLATE, ResilientTimerImpl.this.getName(), workerCounter.incrementAndGet()));
			setDaemon(true);
			setUncaughtExceptionHandler(getExceptionHandler());
		}
		
		@Override
		public void run()
		{
			// A worker keeps looping only while it is current; once replaced, it exits after its
			// present take or command.
			while (getCurrentWorker() == this)
			{
        try
        {
          CountDownLatch completed = workQueue.take();		
          try
          {
            getCommand().run();
          }
          finally
          {
            // Released even if the command throws, so the controller sees completion. The
            // exception then ends this thread, and the next offer, finding no taker, triggers a
            // replacement.
            completed.countDown();
          }
        }
        catch (InterruptedException ex)
        {
          //Silent IE on the interruption object, we should only be interrupted
          //if asked to terminate
        }
			}
		}
	}
	
	private static final String WORKER_NAME_TEMPLATE = "{0}-{1}";
	private static final String CONTROLLER_THREAD_NAME_TEMPLATE = "{0}-controller";
}
