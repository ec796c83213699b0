package com.telviro.integrationagent.jms;

import com.telviro.integrationagent.apxml.APXMLMessage;

import java.util.List;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.mule.providers.http.HttpResponse;

/**
 * Partially abstracts the manager of the Integration Agent's internal MOM. Subinterfaces must
 * implement broker-specific inbound and APXML outbound queue enqueueing, and provide default
 * functionality common to all implementing classes.
 */
public interface QueueManager {
	/**
	 * Starts up this {@link QueueManager}. Initializes all connections and performs all other
	 * resource allocation necessary to prepare for the enqueueing of messages.
	 * @throws Exception If an exception occurs in the startup process.
	 */
	public void start() throws Exception;
	
	/**
	 * Stops this {@link QueueManager}. Stops all connections and releases all other resources.
	 * @throws Exception If an exception occurs in the shutdown process.
	 */
	public void stop() throws Exception;
	
	/**
	 * Enqueues the specified inbound APXML in an implementation-specific manner.
	 * @param apxml The APXML to enqueue.
	 * @throws Exception if the given {@link APXMLMessage} can't be
	 * enqueued due to a problem with the MOM
	 */
	public void enqueueInbound (APXMLMessage apxml) throws Exception;
	
	/**
	 * Enqueues the specified inbound message in an implementation-specific manner.
	 * @param msg The message properties to enqueue.
	 * @param waitForResponse {@code true} to wait for a response to the message.
	 * @return response result object, or null if no result is expected
	 * @throws Exception if the given message can't be
	 * enqueued due to a problem with the MOM
	 */
	public Object enqueueInbound (Properties msg, boolean waitForResponse) throws Exception;
	
	/**
	 * Enqueues the specified outbound APXML in an implementation-specific manner.
	 * @param apxml The APXML to enqueue.
	 * @throws Exception If the given {@link APXMLMessage} can't be
	 * enqueued due to a problem with the MOM.
	 */
	public void enqueueOutbound (APXMLMessage apxml) throws Exception;
	
	/**
	 * Dequeues (in a non-blocking manner) JMS {@link ObjectMessage ObjectMessages}
	 * from the outbound queues, placing them in the given {@link List}.
	 * The {@link List} parameter is cleared before dequeuing.
	 * @param messages The {@link List} to populate with {@link ObjectMessage ObjectMessages}.
	 * @param limit The number of messages to dequeue. Must be greater than 0.
	 * @return The {@link Session} that dequeued the messages.
	 * @throws Exception If an exception occurs in this method.
	 */
	public Session dequeueOutbound (List<ObjectMessage> messages, int limit) throws Exception;
	
	/**
	 * Dequeues (in a non-blocking manner) JMS {@link ObjectMessage ObjectMessages}
	 * from the queues which must be retried, placing them in the given {@link List}.
	 * The {@link List} parameter is cleared before dequeuing.
	 * @param messages The {@link List} to populate with {@link ObjectMessage ObjectMessages}.
	 * @param limit The number of messages to dequeue. Must be greater than 0.
	 * @return The {@link Session} that dequeued the messages.
	 * @throws Exception If an exception occurs in this method.
	 */
	public Session dequeueRetryOutbound (List<ObjectMessage> messages, int limit) throws Exception;
	
	/**
	 * Marks the specified outbound queue as needing to have its messages retried, for the specified
	 * number of times. Has no effect if {@code outboundQueue} is not an outbound queue.
	 * @param outboundQueue The name of the queue to mark.
	 * @param retry {@code true} if this queue is eligible to be dequeued for retries;
	 * {@code false} otherwise.
	 * @return The number of times each message on this queue will be attempted. This will be
	 * 0 if {@code outboundQueue} is not an outbound queue.
	 */
	public int markOutboundQueueForRetry (Destination outboundQueue, boolean retry);
	
	/**
	 * Unmarks the specified outbound queue, preventing it from having its messages retried again.
	 * Has no effect if {@code outboundQueue} is not an outbound queue.
	 * @param outboundQueue The name of the queue to unmark.
	 * @return {@code true} if the specified queue was previously marked prior to this call;
	 * {@code false} otherwise.
	 */
	public boolean unmarkOutboundQueueForRetry (Destination outboundQueue);
	
	/**
	 * Purges all data from the MOM.
	 * @throws Exception if the MOM cannot be
	 * purged due to problems purging a specific inbound or outbound queue
	 */
	public void purgeAll () throws Exception;
	
	/**
	 * Purges all data for inbound and outbound messages for a single Integration Agent client. If the
	 * {@code domain} and {@code name} tokens are valid, but do not specify an existing Integration Agent
	 * client, then this method performs no action. If either token is {@code null}, empty, or does not
	 * conform to Integration Agent requirements, then an exception is thrown.
	 * @param domain The domain separating different client applications; must not be {@code null}
	 * or empty.
	 * @param name The name identifying a particular Integration Agent client within an
	 * Telviro domain; must not be {@code null} or empty.
	 * @throws Exception If an exception occurs in this method. This could be due to an
	 * invalid {@code domain} or {@code name}, or a problem accessing the MOM implementation.
	 */
	public void purge (String domain, String name) throws Exception;
	
	/**
	 * Enqueues a response into the response queue. Should only be called once the integration for the
	 * response has been completed.
	 * @param msg The inbound JMS message that the response should be a response to. This should be
	 * formatted as a request per the normal requirements for HTTP integrations.
	 * @param result the response to enqueue
	 * @throws Exception if there is a problem writing to the queue
	 */
	public void enqueueResponse(ActiveMQObjectMessage msg, HttpResponse result) throws Exception;
	
	/**
	 * Returns the sizes of the internal MOM's queues. The value at index 0 represents the number of
	 * inbound-normal messages; at index 1 the number of inbound-high messages; at index 2 the number of
	 * outbound-normal messages; at index 3 the number of outbound-high messages.
	 * @param domain The domain separating different client applications; must not be {@code null}
	 * or empty. The data for this domain must not previously have been purged, otherwise the numbers will
	 * be inaccurate.
	 * @param name The name identifying a particular Integration Agent client within an
	 * Telviro domain; must not be {@code null} or empty.
	 * @return A {@code long[]} with the sizes of the inbound and outbound queues for the specified Integration Agent client.
	 * @throws Exception If an exception occurs in this method.
	 */
	public long[] getQueueSizes (String domain, String name) throws Exception;
}
