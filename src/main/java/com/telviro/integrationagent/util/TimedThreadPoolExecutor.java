package com.telviro.integrationagent.util;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * A thread pool executor that has a synchronous interface
 * with timeout values. Thread's names follow the
 * provided template of "{0}-{1}", where {0} is the name
 * passed in the constructor, and {1} is an integer, starting
 * at 1, but is reused if a thread stops.
 */
public class TimedThreadPoolExecutor extends ThreadPoolExecutor {
	private String THREAD_NAME_TEMPLATE = "{0}-{1}"; // "Thread name - id"
	
	private BlockingQueue<Integer> returnedIds = new PriorityBlockingQueue<Integer>();
	private AtomicInteger nextId = new AtomicInteger(1);
	private ConcurrentMap<Runnable, Thread> executingTasks = new ConcurrentHashMap<Runnable, Thread>();
	
	/**
	 * Constructor
	 * @param name Name of thread pool
	 * @param coreSize Core size of thread pool
	 * @param maxSize Max size of thread pool
	 * @param keepAliveTime Keep alive time for threads (milliseconds)
	 */
	public TimedThreadPoolExecutor(final String name, int coreSize, int maxSize, long keepAliveTime) {
		// SynchronousQueue holds no tasks. Each submission goes straight to a thread, and once
		// maxSize threads are busy the default handler rejects it.
		super(coreSize, maxSize, keepAliveTime, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
		
		setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = null;
				
				// The smallest returned id is reused first; a new one is taken only when none are
				// free. With threads 1, 2 and 3 and thread 2 stopped, the next thread is named
				// name-2.
				Integer primaryId = returnedIds.poll();
				final int id = primaryId != null? primaryId : nextId.getAndIncrement();
				thread = new Thread(r, MessageFormat.format(THREAD_NAME_TEMPLATE, name, id)) {
					@Override
					public void run() {
						try {
							super.run();
						} finally {
							// In finally so the id comes back even when the worker ends by an
							// exception.
							returnedIds.add(id);
						}
					}					
				};
				
				return thread;
			}			
		});
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// The key is the runnable actually run. For submit that is the returned Future, which is
		// what execute looks up on timeout.
		executingTasks.put(r, t);
		super.beforeExecute(t, r);
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		executingTasks.remove(r);
		super.afterExecute(r, t);
	}
	
	/**
	 * Executes a command with a timeout, returning any object produced by it.
	 * @param command Command to execute
	 * @param timeout The timeout value.
	 * @param unit The unit of timeout. Must not be null.
	 * @return Object provided by the command, if any. May be null.
	 */
	public <T> T execute(Callable<T> command, long timeout, TimeUnit unit) throws CancellationException, ExecutionException, InterruptedException, TimeoutException {
		Future<T> future = submit(command);
		try {
			return future.get(timeout, unit);
		} catch (TimeoutException ex) {
			Thread taskThread = executingTasks.get(future);
			// A null here means the task never started or has already finished, so there is no
			// thread to report and the plain timeout is rethrown.
			if (taskThread != null)
				throw new TaskTimeoutException(timeout, unit, taskThread);
			throw ex;
		} finally {
			// Always cancels. On timeout or interrupt this interrupts a running task; after a
			// normal result it has no effect.
			future.cancel(true);
		}
	}
	
	private class TaskTimeoutException extends TimeoutException {
		private static final long serialVersionUID = -4454491386271162415L;
		
		TaskTimeoutException(long timeout, TimeUnit unit, Thread thread) {
			super(LogMessages.TIMED_OUT_WAITING.getLogMessage(unit.toMillis(timeout), thread.getName()));
			// The worker's stack replaces this one, showing where the task was stuck when the wait
			// gave up.
			setStackTrace(thread.getStackTrace());
		}
	}
}
