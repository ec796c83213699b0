/*
 * Checks that building a TimedConcurrentHashMap leaves every thread it starts as a daemon, by
 * comparing the JVM's live threads before and after the constructor.
 */
package com.telviro.integrationagent.util;

import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimedConcurrentHashMapTest {
	@Test
	public void aNewMapStartsNoThreadThatKeepsTheJvmAlive() {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new TimedConcurrentHashMap<String, String>(1, TimeUnit.MINUTES);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) assertTrue(thread.getName(), thread.isDaemon());
		}
	}
}
