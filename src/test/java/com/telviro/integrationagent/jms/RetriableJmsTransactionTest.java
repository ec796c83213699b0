/*
 * Tests that rolling back a RetriableJmsTransaction over a received inbound message redelivers it
 * while the failure's retry policy allows, then moves it to the dead-letter queue. A queue manager
 * supplies the broker and one stored message. A proxy UMOEvent in Mule's RequestContext supplies
 * the failure, and a separate client-acknowledge session plays the receiver.
 */
package com.telviro.integrationagent.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.exceptions.retriable.RetriableException;

import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.impl.MuleMessage;
import org.mule.impl.RequestContext;
import org.mule.impl.message.ExceptionPayload;
import org.mule.umo.UMOEvent;
import org.mule.umo.UMOTransaction;

public class RetriableJmsTransactionTest {
	@Rule
	public TemporaryFolder dataDirectory = new TemporaryFolder();

	private ActiveMQQueueManagerImpl queueManager;

	@After
	public void stop() throws Exception {
		// Clears the stub event so its failure does not stay in the request context for later
		// tests.
		RequestContext.setEvent(null);
		queueManager.stop();
	}

	/**
	 * Does what Mule's JMS receiver does with a received message whose processing threw: begins
	 * the endpoint's transaction, binds the receiver's session and the message, and rolls back.
	 */
	private static void failProcessing(Connection connection, Session session, Message message) throws Exception {
		UMOTransaction transaction = new RetriableJmsTransactionFactory().beginTransaction();
		transaction.bindResource(connection, session);
		((RetriableJmsTransaction) transaction).setMessage(message);
		transaction.rollback();
	}

	@Test
	public void aFailedMessageIsRedeliveredWhileItsRetryPolicyAllowsThenDeadLettered() throws Exception {
		queueManager = ActiveMQQueueManagerImplTest.start(dataDirectory);
		queueManager.enqueueInbound(ActiveMQQueueManagerImplTest.apxml("sales|crm"));

		// The processing failure, as the Mule request context holds it: two attempts, no delay.
		final MuleMessage failure = new MuleMessage("");
		failure.setExceptionPayload(new ExceptionPayload(new RetriableException(new Exception(), 2, 0)));
		// Every method of the proxy returns the same MuleMessage, so anything read from the
		// current event yields the message carrying the RetriableException.
		RequestContext.setEvent((UMOEvent) Proxy.newProxyInstance(UMOEvent.class.getClassLoader(),
			new Class<?>[] {UMOEvent.class}, (proxy, method, args) -> failure));

		Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		try {
			connection.start();
			// The session is not transacted and nothing is acknowledged, so only the rollback
			// decides whether the message returns.
			Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("inbound.sales.crm.normal"));

			Message first = consumer.receive(5000);
			failProcessing(connection, session, first);
			Message redelivered = consumer.receive(5000);
			// The first rollback uses one of the two attempts: the same message comes back,
			// flagged as redelivered.
			assertEquals(first.getJMSMessageID(), redelivered.getJMSMessageID());
			assertTrue(redelivered.getJMSRedelivered());

			failProcessing(connection, session, redelivered);
			// The second failure uses up both attempts, so nothing arrives within 500 ms and the
			// message is in the queue's DLQ.
			assertNull(consumer.receive(500));
			assertEquals(1, queueManager.getQueueSize("DLQ.inbound.sales.crm.normal"));
		} finally {
			connection.close();
		}
	}
}
