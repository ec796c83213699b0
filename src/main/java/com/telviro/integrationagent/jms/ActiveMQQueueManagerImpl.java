package com.telviro.integrationagent.jms;

import com.telviro.integrationagent.services.ServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.policy.IndividualDeadLetterStrategy;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * The {@link QueueManager} of the ActiveMQ broker embedded in the agent. {@link #start()} starts
 * the broker before connecting to it, so the connection factory must reach it in the VM, as
 * {@code vm://localhost?create=false} does. The broker keeps its messages in its data directory,
 * where the command line's own instance finds them when the agent does not answer.
 */
public class ActiveMQQueueManagerImpl extends QueueManagerImpl {
	/**
	 * The prefix of each queue's dead-letter queue, e.g. "DLQ.inbound.sales.crm.normal". A message
	 * whose redeliveries are spent goes there, and the service reads it as a discard.
	 */
	private static final String DLQ_PREFIX = "DLQ.";

	/**
	 * The prefix of the outbound queue names.
	 */
	private static final String OUTBOUND_PREFIX = "outbound.";

	/**
	 * The broker's data directory; {@code null} leaves ActiveMQ's default, activemq-data in the
	 * working directory.
	 */
	private String dataDirectory;

	/**
	 * The embedded broker, started by {@link #start()}.
	 */
	private BrokerService broker;

	/**
	 * Sets the directory the broker keeps its messages in.
	 * @param dataDirectory The directory, relative to the working directory or absolute.
	 */
	public void setDataDirectory (String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	/**
	 * Starts the broker, then connects to it.
	 * @see QueueManager#start()
	 */
	@Override
	public void start () throws Exception {
		IndividualDeadLetterStrategy deadLetterStrategy = new IndividualDeadLetterStrategy();
		deadLetterStrategy.setQueuePrefix(DLQ_PREFIX);
		PolicyEntry policy = new PolicyEntry();
		policy.setDeadLetterStrategy(deadLetterStrategy);
		PolicyMap policyMap = new PolicyMap();
		policyMap.setDefaultEntry(policy);

		broker = new BrokerService();
		broker.setUseJmx(false);
		if (dataDirectory != null)
			broker.setDataDirectory(dataDirectory);
		broker.setDestinationPolicy(policyMap);
		broker.start();
		super.start();
	}

	/**
	 * Disconnects, then stops the broker, even if disconnecting failed.
	 * @see QueueManager#stop()
	 */
	@Override
	public void stop () throws Exception {
		try {
			super.stop();
		} finally {
			getBroker().stop();
		}
	}

	/**
	 * Purges the service's inbound and outbound queues and their dead-letter queues.
	 * @see QueueManager#purge(String, String)
	 */
	@Override
	public void purge (String domain, String name) throws Exception {
		// Rejects a domain or name that no service can have.
		ServiceUtils.getId(domain, name);
		Map<ActiveMQDestination, org.apache.activemq.broker.region.Destination> queues = getQueues();
		for (String queueName : getQueueNames(domain, name)) {
			purge(queues.get(new ActiveMQQueue(queueName)));
			purge(queues.get(new ActiveMQQueue(DLQ_PREFIX + queueName)));
		}
	}

	/**
	 * @see QueueManager#purgeAll()
	 */
	@Override
	public void purgeAll () throws Exception {
		for (org.apache.activemq.broker.region.Destination queue : getQueues().values())
			purge(queue);
	}

	/**
	 * Each call with {@code retry} counts one more failed attempt of the queue's messages and
	 * returns the attempts counted before it, so the first failure returns 0. Without
	 * {@code retry} the queue is unmarked and goes back to ordinary dequeueing.
	 * @see QueueManager#markOutboundQueueForRetry(Destination, boolean)
	 */
	@Override
	public synchronized int markOutboundQueueForRetry (Destination outboundQueue, boolean retry) {
		String queueName = getOutboundQueueName(outboundQueue);
		if (queueName == null)
			return 0;

		Integer attempts = getRetryOutboundQueues().get(queueName);
		int count = (attempts == null) ? 0 : attempts.intValue();
		if (retry)
			getRetryOutboundQueues().put(queueName, count + 1);
		else
			getRetryOutboundQueues().remove(queueName);
		return count;
	}

	/**
	 * @see QueueManager#unmarkOutboundQueueForRetry(Destination)
	 */
	@Override
	public synchronized boolean unmarkOutboundQueueForRetry (Destination outboundQueue) {
		String queueName = getOutboundQueueName(outboundQueue);
		return queueName != null && getRetryOutboundQueues().remove(queueName) != null;
	}

	/**
	 * @see QueueManagerImpl#getQueueNames()
	 */
	@Override
	protected List<String> getQueueNames () throws Exception {
		List<String> queueNames = new ArrayList<String>();
		for (ActiveMQDestination queue : getQueues().keySet())
			queueNames.add(queue.getPhysicalName());
		return queueNames;
	}

	/**
	 * A queue the broker does not have is empty.
	 * @see QueueManagerImpl#getQueueSize(String)
	 */
	@Override
	protected long getQueueSize (String queueName) throws Exception {
		org.apache.activemq.broker.region.Destination queue = getQueues().get(new ActiveMQQueue(queueName));
		return (queue == null) ? 0 : queue.getDestinationStatistics().getMessages().getCount();
	}

	/**
	 * Gets the broker's queues, including the ones it read back from its data directory.
	 * @return The queues keyed by destination.
	 */
	private Map<ActiveMQDestination, org.apache.activemq.broker.region.Destination> getQueues () {
		return ((RegionBroker) getBroker().getRegionBroker()).getQueueRegion().getDestinationMap();
	}

	/**
	 * Removes every message of a queue, if the broker has it.
	 * @param queue The queue, or {@code null}.
	 * @throws Exception If the broker fails to purge it.
	 */
	private void purge (org.apache.activemq.broker.region.Destination queue) throws Exception {
		if (queue != null)
			((Queue) queue).purge();
	}

	/**
	 * Gets the name of an outbound queue.
	 * @param outboundQueue The destination.
	 * @return Its name, or {@code null} if it is not an outbound queue.
	 */
	private String getOutboundQueueName (Destination outboundQueue) {
		if (!(outboundQueue instanceof ActiveMQQueue))
			return null;
		String queueName = ((ActiveMQQueue) outboundQueue).getPhysicalName();
		return queueName.startsWith(OUTBOUND_PREFIX) ? queueName : null;
	}

	/**
	 * Gets the embedded broker.
	 * @return The broker started by {@link #start()}.
	 */
	private BrokerService getBroker () {
		assert broker != null;
		return broker;
	}
}
