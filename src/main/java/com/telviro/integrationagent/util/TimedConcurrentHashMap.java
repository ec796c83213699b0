package com.telviro.integrationagent.util;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * A concurrent hash map where entries are automatically removed
 * after a period of time. For the timing to work correctly,
 * this class does not permit values to be modified in place.
 * New values must be used as the value parameter in the put
 * or putAll methods.
 */
public class TimedConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
	
	/**
	 * Queue entry for one key. Equality is by key alone, so a fresh entry matches and removes the
	 * queued entry for the same key whatever its timestamp.
	 */
	private class TimestampEntry implements Comparable<TimestampEntry> {
		// Natural order: earlier expiration compares as less
		private K key;
		private long expirationTimestamp;
		
		TimestampEntry(K key) {
			this.key = key;
			// Expiry is fixed when the entry is created: created at 1000 with expirationMillis
			// 5000, it expires at 6000.
			this.expirationTimestamp = System.currentTimeMillis() + expirationMillis;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object rhs) {
			if (!(rhs instanceof TimedConcurrentHashMap.TimestampEntry)) return false;
			return key.equals(((TimestampEntry)rhs).key);
		}
		
		@Override
		public int compareTo(TimedConcurrentHashMap<K, V>.TimestampEntry rhs) {
			if (this.expirationTimestamp < rhs.expirationTimestamp) return -1;
			if (this.expirationTimestamp > rhs.expirationTimestamp) return 1;
			return 0;
		}
	}

	private static final long serialVersionUID = -2009824798228737837L;
	private long expirationMillis;
	private PriorityBlockingQueue<TimestampEntry> timestamps = new PriorityBlockingQueue<TimedConcurrentHashMap<K, V>.TimestampEntry>();
	// A daemon thread, so a map's cleaner never keeps the JVM from exiting.
	private ScheduledExecutorService cleanerService = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});
	
	private Runnable cleanerTask = new Runnable() {
		@Override
		public void run() {
			TimestampEntry te = null;
			long now = System.currentTimeMillis();
			try {
				te = timestamps.peek();
				// The queue head is always the earliest expiry, so the loop can stop at the first
				// entry not yet due. The time is re-read each pass because removals take time.
				while (te != null && te.expirationTimestamp <= now) {
					// Under the lock that guards timestamp updates, and only while the peeked entry
					// is still the head: a re-put in between has replaced it and keeps its key.
					synchronized (timestamps) {
						if (timestamps.peek() == te) {
							timestamps.remove();
							// super.remove skips this class's remove, whose timestamp lookup would
							// rescan the queue for an entry already polled off.
							TimedConcurrentHashMap.super.remove(te.key);
						}
					}
					
					te = timestamps.peek();
					now = System.currentTimeMillis();
				}
			} finally {
				// Calculate next delay
				long nextExpirationDelay = te != null? te.expirationTimestamp - now : expirationMillis;
				
				// Rescheduled in finally so the cleaner keeps running even if a removal throws.
				// The delay is to the next expiry (head at 6000, now 5400 gives 600 ms), or one
				// full period when the queue is empty.
				cleanerService.schedule(this, nextExpirationDelay, TimeUnit.MILLISECONDS);
			}
		}
	};
	
	public TimedConcurrentHashMap(long expiration, TimeUnit unit) {
		if (expiration <= 0L) throw new IllegalArgumentException("expiration <= 0");
		if (unit == null) throw new NullPointerException("unit");
		
		// Converted once; all timing after this is in milliseconds, e.g. 2 SECONDS becomes 2000.
		this.expirationMillis = unit.toMillis(expiration);
		cleanerService.schedule(cleanerTask, this.expirationMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public V put(K key, V value) {
		updateTimestamp(key);
		return super.put(key, value);
	}
	
	@Override
	public V remove(Object key) {
		removeTimestamp((K)key);
		return super.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (K key:m.keySet()) {
			updateTimestamp(key);
		}
		super.putAll(m);
	}

	@Override
	public void clear() {
		timestamps.clear();
		super.clear();
	}

	@Override
	public Collection<V> values() {
		// Read-only views, so values cannot be changed in place, which would bypass the timestamp
		// refresh done by put and replace.
		return Collections.unmodifiableCollection(super.values());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableSet(super.entrySet());
	}

	@Override
	public V putIfAbsent(K key, V value) {
		V previous = super.putIfAbsent(key, value);
		// Only a real insertion starts a timer; an existing key keeps its current expiry.
		if (previous == null) updateTimestamp(key);
		return previous;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object key, Object value) {
		boolean removed = super.remove(key, value);
		if (removed) removeTimestamp((K)key);
		return removed;
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		boolean replaced = super.replace(key, oldValue, newValue);
		if (replaced) updateTimestamp(key);
		return replaced;
	}

	@Override
	public V replace(K key, V value) {
		V previous = super.replace(key, value);
		if (previous != null) updateTimestamp(key);
		return previous;
	}
	
	private void updateTimestamp(K key) {
		TimestampEntry te = new TimestampEntry(key);
		// Remove before add keeps at most one timestamp per key, so a re-put restarts the full
		// period. Both calls scan the queue linearly, under the cleaner's lock.
		synchronized (timestamps) {
			timestamps.remove(te);
			timestamps.add(te);
		}
	}
	
	private void removeTimestamp(K key) {
		synchronized (timestamps) {
			timestamps.remove(new TimestampEntry(key));
		}
	}	
	
	/**
	 * Linear scan of the queue; returns null when the key has no timestamp.
	 */
	Long getExpirationTimestamp(K key) {
		Iterator<TimestampEntry> iter = timestamps.iterator();
		while (iter.hasNext()) {
			TimestampEntry entry = iter.next();
			if (entry.key.equals(key)) return entry.expirationTimestamp;
		}
		return null;
	}
}
