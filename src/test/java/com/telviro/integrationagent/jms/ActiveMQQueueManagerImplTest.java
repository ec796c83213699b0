/*
 * Tests ActiveMQQueueManagerImpl on a broker whose store lives in a per-test temporary folder. It
 * checks that messages stored by one instance are counted and purged by the next, that outbound
 * dequeueing stays within a limit, and how retry marks on outbound queues are counted. The static
 * helpers start a manager and build an APXML message carrying an agent_client_id;
 * RetriableJmsTransactionTest reuses both. Each test keeps its manager in the field so @After can
 * stop it.
 */
package com.telviro.integrationagent.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActiveMQQueueManagerImplTest {
	@Rule
	public TemporaryFolder dataDirectory = new TemporaryFolder();

	private ActiveMQQueueManagerImpl queueManager;

	/**
	 * Starts a queue manager on the test's data directory, as the agent and the command line do.
	 */
	static ActiveMQQueueManagerImpl start(TemporaryFolder dataDirectory) throws Exception {
		ActiveMQQueueManagerImpl queueManager = new ActiveMQQueueManagerImpl();
		// With create=false the VM transport does not start a broker of its own, so the factory
		// reaches only a broker already running in this JVM.
		queueManager.setConnectionFactory(new ActiveMQConnectionFactory("vm://localhost?create=false"));
		queueManager.setDataDirectory(dataDirectory.getRoot().getPath());
		queueManager.start();
		return queueManager;
	}

	static APXMLMessage apxml(String agentClientId) {
		APXMLMessage apxml = new APXMLMessageImpl();
		apxml.setToken("agent_client_id", agentClientId);
		return apxml;
	}

	@After
	public void stop() throws Exception {
		// The marking test never starts a manager, so the field stays null.
		if (queueManager != null)
			queueManager.stop();
	}

	@Test
	public void purgeEmptiesOneServiceOrAllOfThemInTheStoreAStartedInstanceFinds() throws Exception {
		queueManager = start(dataDirectory);
		queueManager.enqueueInbound(apxml("sales|crm"));
		queueManager.enqueueInbound(apxml("ops|pager"));
		queueManager.enqueueOutbound(apxml("sales|crm"));
		// Stopping first means the counts below come only from what the first instance stored in
		// the data directory.
		queueManager.stop();

		// The command line's own instance, started when the agent does not answer.
		queueManager = start(dataDirectory);
		// One inbound and one outbound enqueue for sales|crm show as a 1 at position 0 and at
		// position 2.
		assertArrayEquals(new long[] {1, 0, 1, 0}, queueManager.getQueueSizes("sales", "crm"));

		// The mixed-case names are expected to reach the lower-case queues, while ops|pager keeps
		// its inbound message.
		queueManager.purge("Sales", "CRM");
		assertArrayEquals(new long[] {0, 0, 0, 0}, queueManager.getQueueSizes("sales", "crm"));
		assertArrayEquals(new long[] {1, 0, 0, 0}, queueManager.getQueueSizes("ops", "pager"));

		queueManager.purgeAll();
		assertArrayEquals(new long[] {0, 0, 0, 0}, queueManager.getQueueSizes("ops", "pager"));
	}

	@Test
	public void dequeueTakesNoMoreThanTheLimitFromSeveralOutboundQueues() throws Exception {
		queueManager = start(dataDirectory);
		for (String service : new String[] {"sales|crm", "ops|pager", "hr|payroll"})
			queueManager.enqueueOutbound(apxml(service));
		// The broker hands the messages to the outbound consumers in the background.
		Thread.sleep(1000);

		List<ObjectMessage> messages = new ArrayList<ObjectMessage>();
		// The list is never cleared, so the sizes are running totals: 1, then 2, meaning the
		// second call adds one message although two remain and the limit is 10.
		queueManager.dequeueOutbound(messages, 1);
		assertEquals(1, messages.size());
		queueManager.dequeueOutbound(messages, 10);
		assertEquals(2, messages.size());
	}

	@Test
	public void markingCountsAnOutboundQueuesFailedAttemptsFromZeroUntilUnmarked() {
		ActiveMQQueueManagerImpl marks = new ActiveMQQueueManagerImpl();
		ActiveMQQueue outbound = new ActiveMQQueue("outbound.sales.crm.normal");
		// A mark returns the attempts counted before it, 0 then 1; unmark returns whether a mark
		// existed, so a second unmark gives false and counting restarts at 0.
		assertEquals(0, marks.markOutboundQueueForRetry(outbound, true));
		assertEquals(1, marks.markOutboundQueueForRetry(outbound, true));
		assertTrue(marks.unmarkOutboundQueueForRetry(outbound));
		assertFalse(marks.unmarkOutboundQueueForRetry(outbound));
		assertEquals(0, marks.markOutboundQueueForRetry(outbound, true));
		// A throttled queue is unmarked: it goes back to ordinary dequeueing.
		assertEquals(1, marks.markOutboundQueueForRetry(outbound, false));
		assertTrue(marks.getRetryOutboundQueues().isEmpty());
		// An inbound queue is not treated as outbound: the mark returns 0 and the retry set stays
		// empty.
		assertEquals(0, marks.markOutboundQueueForRetry(new ActiveMQQueue("inbound.sales.crm.normal"), true));
		assertTrue(marks.getRetryOutboundQueues().isEmpty());
	}
}
