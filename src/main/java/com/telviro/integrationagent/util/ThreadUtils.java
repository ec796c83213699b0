package com.telviro.integrationagent.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * General thread-specific utilities.
 * 
 */
public class ThreadUtils
{
	/** Single daemon thread used to schedule the timeout interrupts. */
	private static ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				// A daemon thread, so a pending timeout never keeps the JVM from exiting. With
				// only one thread, timeout tasks from all callers fire one after another.
				Thread thread = new Thread(r);
				thread.setName(ThreadUtils.class.getSimpleName() + "-timeoutExecutor");
				thread.setDaemon(true);
				return thread;
			}
		});
	
	/**
	 * This is an executor-based approach to limiting the duration for which
	 * code will be allowed to execute. This executor-based timeout approach 
	 * does have its caveats: 
	 * 
	 * 1) If the code being executed by <code>callback</code> blocks indefinitely 
	 *    in such a way as to ignore the Thread.interrupt signal sent by the
	 *    timeout task, then this can cause temporary (until the JVM is shutdown)
	 *    exhaustion of computer resources.
	 * 2) If <code>callback</code> does not block, but merely takes a long time (beyond the
	 *    timeout value) to execute, it will properly catch the interrupt signal 
	 *    and allow clean abandonment of the task.
	 * 
	 * Therefore, this method should only be used when the behavior of the
	 * thread being interrupted is known ahead of time to conform to rule #2 above.
	 * 
	 * @param callback The code to execute within the timeout duration.
	 * @param timeout The duration to wait before interrupting <code>callback</code>.
	 * @param unit The unit associated with <code>timeout</code>. 
	 * @return The instance of {@code T} returned from <code>callback</code>.
	 * 
	 * @throws TimeoutException Callback did not complete within the specified timeout duration.
	 * @throws Exception The <code>callback</code> code threw an exception.
	 * @throws IllegalArgumentException If <code>callback</code> or <code>unit</code> are null; or if <code>timeout</code> is negative.
	 */
	public static <T> T executeWithTimeout(
			Callable<T> callback,
			final long timeout,
			TimeUnit unit)
		throws TimeoutException,Exception
	{
		if(callback == null)
		{
			throw new IllegalArgumentException("callback null");
		}
		if(timeout < 0)
		{
			throw new IllegalArgumentException("timeout < 0");
		}
		if(unit == null)
		{
			throw new IllegalArgumentException("unit null");
		}
		
		//Schedule a timeout event that will interrupt this thread...
		final Thread callingThread = Thread.currentThread();
		// A timeout of 0 fires the interrupt at once. The interrupt targets the calling thread,
		// which runs the callback itself.
		ScheduledFuture<?> timeoutTask = timeoutExecutor.schedule(
				new Runnable()
				{
					@Override
					public void run()
					{
						callingThread.interrupt();
					}
				},
				timeout,
				unit
		);
		
		//Now run the main code and make sure to cleanup
		try
		{
			// If the cancel below fails, the interrupt has already run or is running. The
			// TimeoutException then thrown from finally replaces both the callback's return value
			// and any exception it threw. The interrupt flag is not cleared here.
			return callback.call();
		}
		finally
		{
			//Cancel the timeout task
			if(!timeoutTask.cancel(false))
			{
				//Too late to cancel
				throw new TimeoutException(
					LogMessages.CALLBACK_TIMEOUT.getLogMessage(
						unit.toMillis(timeout)
					)
				);
			}
		}
	}
	
	/**
	 * Executes <code>callback</code> in the current thread.  If the
     * <code>callback</code> code is still executing after the <code>timeout</code>
     * duration has elapsed, the current thread will be interrupted.
     * 
	 * @param callback The code to execute within the timeout duration.
	 * @param timeout The duration to wait before interrupting <code>callback</code>.
	 * @param unit The unit associated with <code>timeout</code>. 
	 * 
     * @return The instance of {@code T} returned from <code>callback</code>.
	 * 
	 * @throws Exception The <code>callback</code> code threw an exception.
	 * @throws InterruptedException The timeout duration occurred before the <code>callback</code> could complete.
	 * @throws IllegalArgumentException If <code>callback</code> or <code>unit</code> are null; or if <code>timeout</code> is negative.
	 */
    public static <T> T executeWithInterrupt(
            Callable<T> callback,
            final long timeout,
            TimeUnit unit)
        throws Exception
    {
        if(callback == null)
        {
            throw new IllegalArgumentException("callback null");
        }
        if(timeout < 0)
        {
            throw new IllegalArgumentException("timeout < 0");
        }
        if(unit == null)
        {
            throw new IllegalArgumentException("unit null");
        }
        
        //Schedule a timeout event that will interrupt this thread...
        final Thread callingThread = Thread.currentThread();
        ScheduledFuture<?> timeoutTask = timeoutExecutor.schedule(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callingThread.interrupt();
                    }
                },
                timeout,
                unit
        );
        
        //Now run the main code and make sure to cleanup
        try
        {
            // The cancel result is ignored, so the callback's value is returned even if the
            // interrupt already fired, and the thread may be left with its interrupt flag set.
            return callback.call();
        }
        finally
        {
            //Cancel the timeout task
            timeoutTask.cancel(false);
        }
    }
}
