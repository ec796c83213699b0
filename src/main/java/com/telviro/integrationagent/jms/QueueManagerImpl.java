package com.telviro.integrationagent.jms;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.util.StringUtils;
import com.telviro.integrationagent.util.jms.HttpResponseMarshaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.mule.providers.http.HttpResponse;

/**
 * @see QueueManager
 */
public abstract class QueueManagerImpl extends IntegrationAgentObject implements QueueManager {
	/**
	 * The prefix of all inbound message queues.
	 */
	private static final String INBOUND_TYPE = "inbound";
	
	/**
	 * The prefix of all outbound message queues.
	 */
	private static final String OUTBOUND_TYPE = "outbound";
	
	/**
	 * The prefix of all response message queues.
	 */
	private static final String RESPONSE_TYPE = "response";
	
	/**
	 * Used when no apia_priority token is present, or its value is unrecognized.
	 */
	private static final String DEFAULT_PRIORITY = "normal";
	
	/**
	 * Used when the apia_process_group token is not present. This should be a value that will never occur in the
	 * agent_client_ids of published messages.
	 */
	private static final String DEFAULT_PROCESS_GROUP = "apia_default_group";
	
	/**
	 * Used when the token is explicitly set to this value, indicating that the message is to be processed by
	 * itself. This should be a value that will never occur in the agent_client_ids of published messages.
	 */
	private static final String UNIQUE_PROCESS_GROUP = "apia_unique_group";
	
	/**
	 * Property to indicate the message is associated with a certain group ID.
	 */
	private static final String JMSX_GROUP_ID = "JMSXGroupID";
	
	/**
	 * Property the Mule uses to identify a URI request
	 */
	private static final String HTTP_REQUEST = "http.request";
	
	/**
	 * Property to indicate an HTTP request message expects a response
	 */
	private static final String HTTP_RESPONSE_EXPECTED = "http.response_expected";

	/**
	 * The time to wait for a response
	 */
	private static final long HTTP_RESPONSE_TIMEOUT = 60 * 60 * 1000; // 1 hour = 60 minutes * 60 sec/min * 1000 ms/sec
	
	/**
	 * The acknowledge mode of the outbound session. It is 'protected' so subclasses can use it too.
	 */
	protected static int SINGLE_MESSAGE_ACKNOWLEDGE = Session.CLIENT_ACKNOWLEDGE;
	
	//        C O N S T R U C T O R  /  I N S T A N C E    V A R S
	//-----------------------------------------------------------------------------

	/**
	 * The JMS ConnectionFactory to use.
	 */
	private ConnectionFactory connectionFactory;

	/**
	 * The single connection to the MOM.
	 */
	private Connection connection;
	
	/**
	 * The Session used to receive outbound messages.
	 */
	private Session outboundSession;
	
	/**
	 * Used to receive outbound messages.
	 */
	private Map<String, MessageConsumer> outboundConsumers;
	
	/**
	 * The MessageConsumers that have messages in their respective queues.
	 */
	private Set<MessageConsumer> nonEmptyOutboundConsumers;
	
	/**
	 * The names of the queues whose messages should be retried the specified number of times.
	 */
	private Map<String, Integer> retryOutboundQueues = new HashMap<String, Integer>();
	
	/**
	 * Constructor
	 */
	public QueueManagerImpl () {
		nonEmptyOutboundConsumers = new HashSet<MessageConsumer>();
	}
	
	/**
	 * Sets the {@link ConnectionFactory} that this instance will use.
	 * @param connectionFactory The {@link ConnectionFactory} to use.
	 * @throws Exception If {@code connectionFactory} is {@code null}.
	 */
	public void setConnectionFactory (ConnectionFactory connectionFactory) throws Exception {
		if (connectionFactory == null)
			throw new NullArgumentException("connectionFactory");
		
		this.connectionFactory = connectionFactory;
	}

	//                      Q U E U E   M A N A G E R   I M P L
	//-------------------------------------------------------------------------------------
	
	/**
	 * @see QueueManager#start()
	 */
	@Override
	public void start () throws Exception {
		setConnection(getConnectionFactory().createConnection());
		getConnection().start();
		// The session acknowledge mode is 2, the value of Session.CLIENT_ACKNOWLEDGE. This session
		// is the one dequeueOutbound returns, so the caller acknowledges the messages it received
		// through it.
		setOutboundSession(getConnection().createSession(false, SINGLE_MESSAGE_ACKNOWLEDGE));
		// The map is concurrent because enqueueOutbound can add consumers while dequeueOutbound
		// reads its key set.
		setOutboundConsumers(new ConcurrentHashMap<String, MessageConsumer>());
		
		// Outbound queues that already exist at startup get consumers here, so messages left in
		// them can be dequeued. If listing the queues fails, start still succeeds with an empty
		// map, and consumers are then created lazily by enqueueOutbound.
		try {
			List<String> queueNames = getQueueNames();
			for (String queueName : queueNames)
				if (queueName.startsWith(OUTBOUND_TYPE))
					outboundConsumers.put(queueName, getOutboundConsumer(queueName));
		} catch (Exception ex) {
			getLogger().warn(LogMessages.READ_QUEUE_NAME_FAILURE.getLogMessage(), ex);
		}
	}

	/**
	 * @see QueueManager#stop()
	 */
	@Override
	public void stop () throws Exception {
		// Shutdown all outbound consumers.
		for (Map.Entry<String, MessageConsumer> entry : getOutboundConsumers().entrySet()) {
			// Each consumer is closed in its own try, so one failure does not leave the rest open.
			try {
				entry.getValue().close();
			} catch (Exception ex) {
				getLogger().error(LogMessages.CLOSE_OUTBOUND_CONSUMER_FAILURE.getLogMessage(entry.getKey()), ex);
			}
		}
		
		try {
			getOutboundSession().close();
		} catch (Exception ex) {
			getLogger().error(LogMessages.CLOSE_OUTBOUND_SESSION_FAILURE.getLogMessage(), ex);
		}
		// The connection is closed last and even if the session close failed. Only a failure here
		// propagates to the caller.
		getConnection().close();
	}
	
	/**
	 * @see QueueManager#enqueueInbound(com.telviro.integrationagent.apxml.APXMLMessage)
	 * @throws IllegalArgumentException {@inheritDoc} This will also be thrown if the specified APXML
	 * does not have a valid agent_client_id token.
	 */
	@Override
	public void enqueueInbound (APXMLMessage apxml) throws Exception {
		if (apxml == null)
			throw new NullArgumentException("apxml");
		// All validation comes before updatePriority and updateProcessGroup. A rejected message is
		// therefore left unmodified.
		if (!apxml.hasToken("agent_client_id"))
			throw new IllegalArgumentException(LogMessages.NO_AGENT_CLIENT_ID.getLogMessage(apxml));
		if (!ServiceUtils.isId(apxml.getValue("agent_client_id")))
			throw new IllegalArgumentException(LogMessages.INVALID_AGENT_CLIENT_ID.getLogMessage(apxml));
		getLogger().info(LogMessages.ENQUEUE_INBOUND_BEGIN.getLogMessage(apxml));
		// Priority and process group must be normalized before enqueue, which asserts on them and
		// builds the queue name and JMSXGroupID from them.
		updatePriority(apxml);
		updateProcessGroup(apxml);
		enqueue(apxml, INBOUND_TYPE);
		getLogger().info(LogMessages.ENQUEUE_INBOUND_SUCCESS.getLogMessage());
	}
	
	/**
	 * @see QueueManager#enqueueInbound(Properties, boolean)
	 */
	@Override
	public Object enqueueInbound (Properties msg, boolean waitForResponse) throws Exception {
		if (msg == null)
			throw new NullArgumentException("msg");
		getLogger().info(LogMessages.ENQUEUE_INBOUND_BEGIN.getLogMessage(msg));

		// Each call uses its own short-lived session, closed in finally, rather than the shared
		// outbound session.
		Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			final ObjectMessage jmsMsg = session.createObjectMessage(msg);
			// Every HTTP request carries the same group ID, so the broker delivers them to one
			// consumer in order.
			jmsMsg.setStringProperty(JMSX_GROUP_ID, "HTTP");
			jmsMsg.setBooleanProperty(HTTP_RESPONSE_EXPECTED, waitForResponse);
	
			final String request = msg.getProperty(HTTP_REQUEST);
			final String[] requestArr = request.split("/");
	
			// Parse out the domain and service name
			String queueName = null;
			String responseQueueName = null;
			for(String token: requestArr) {
				if (token.contains("_") == false)
					continue;
				// Only the first path segment containing '_' is used. For example,
				// "/x/acme_svc?a=1" gives the segment "acme_svc?a=1", split into ["acme", "svc",
				// "a=1"]. That yields the queue "inbound.acme.svc.normal".
				final String[] tokenArr = token.split("_|\\?");
				final String domain = tokenArr[0];
				final String serviceName = tokenArr[1];
	
				queueName = getQueueName(domain, serviceName, INBOUND_TYPE, DEFAULT_PRIORITY);
				if (waitForResponse)
					responseQueueName = getQueueName(domain, serviceName, RESPONSE_TYPE, DEFAULT_PRIORITY);
				break;
			}
	
			// queueName is still null here when no segment contains '_'. That case is handled
			// below.
			getLogger().debug(LogMessages.ENQUEUE_DESTINATION.getLogMessage(queueName));
			if (queueName != null) {
				// Setup the producer
				final Queue queue = session.createQueue(queueName);
				MessageProducer producer = session.createProducer(queue);
		
				// Send the message
				producer.send(jmsMsg);
				
				// Optionally wait for a response
				if (waitForResponse && (responseQueueName != null)) {
					final Queue resultQueue = session.createQueue(responseQueueName);
					// The JMS message ID is assigned by send, so the selector must be built after
					// send. enqueueResponse sets the reply's JMSCorrelationID to this same ID.
					final String selector = "JMSCorrelationID='" + jmsMsg.getJMSMessageID() + "'";
					final MessageConsumer consumer = session.createConsumer(resultQueue, selector);
					if (getLogger().isDebugEnabled())
						getLogger().debug("Waiting for response on queue " + resultQueue.getQueueName() + " with selector=[" + selector + "]");
					// This blocks for up to HTTP_RESPONSE_TIMEOUT (60 * 60 * 1000 = 3,600,000 ms).
					// receive returns null if nothing arrives in time.
					ObjectMessage response = (ObjectMessage) consumer.receive(HTTP_RESPONSE_TIMEOUT);
					if (getLogger().isDebugEnabled())
						getLogger().debug("Received integration response on queue " + resultQueue.getQueueName() + ": " + response);
					consumer.close();
					
					return HttpResponseMarshaller.unmarshal(response);
				} else {
					getLogger().info(LogMessages.ENQUEUE_INBOUND_SUCCESS.getLogMessage());
					return null;
				}
			} else {
				getLogger().warn(LogMessages.ENQUEUE_INBOUND_FAILED.getLogMessage("Unable to retrieve queue name from " + request));
				return null;
			}

		} finally {
			session.close();
		}
	}
	
	/**
	 * @see QueueManager#enqueueResponse(ActiveMQObjectMessage, org.mule.providers.http.HttpResponse)
	 */
	public void enqueueResponse(final ActiveMQObjectMessage jmsMessage, final HttpResponse result) throws Exception {
		if (jmsMessage == null)
			throw new NullArgumentException("msg");
		// A missing http.response_expected property is treated as false. Only requests sent with
		// waitForResponse true get a reply.
		if (!jmsMessage.propertyExists(HTTP_RESPONSE_EXPECTED) ||
			jmsMessage.getBooleanProperty(HTTP_RESPONSE_EXPECTED) == false)
			return;
		
		// Determine the response queue name
		String responseQueueName = null;
		final Properties msg = (Properties) jmsMessage.getObject();
		final String request = msg.getProperty(HTTP_REQUEST);
		// This parsing must match enqueueInbound exactly. Otherwise the reply lands on a queue the
		// waiting consumer does not listen on.
		final String[] requestArr = request.split("/");
		for(String token: requestArr) {
			if (token.contains("_") == false)
				continue;
			final String[] tokenArr = token.split("_|\\?");
			final String domain = tokenArr[0];
			final String serviceName = tokenArr[1];
			responseQueueName = getQueueName(domain, serviceName, RESPONSE_TYPE, DEFAULT_PRIORITY);
			break;
		}
		if (responseQueueName == null)
			return;
		
		if (getLogger().isDebugEnabled())
			getLogger().debug("Sending response " + result + " to queue " + responseQueueName + " with JMSCorrellationID=" + jmsMessage.getJMSMessageID());
		Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
	        final ObjectMessage responseMessage = session.createObjectMessage();
	        HttpResponseMarshaller.marshal(result, responseMessage);
	        responseMessage.setJMSCorrelationID(jmsMessage.getJMSMessageID());
	        final Queue replyTo = session.createQueue(responseQueueName);
	        final MessageProducer producer = session.createProducer(replyTo);
	        // Manually specify the time the message should live.
	        producer.setTimeToLive(HTTP_RESPONSE_TIMEOUT);
	        producer.send(responseMessage);
	        producer.close();
		} catch (JMSException e) {
			// A JMS failure here is only logged. The requester then gets nothing and its receive
			// times out.
			getLogger().warn(LogMessages.ENQUEUE_INBOUND_FAILED.getLogMessage("Unable to send the response " + e));
		} finally {
			session.close();
		}
	}
	
	/**
	 * @see QueueManager#enqueueOutbound(com.telviro.integrationagent.apxml.APXMLMessage)
	 */
	@Override
	public void enqueueOutbound (APXMLMessage apxml) throws Exception {
		if (apxml == null)
			throw new NullArgumentException("apxml");
		if (!apxml.hasToken("agent_client_id"))
			throw new IllegalArgumentException(LogMessages.NO_AGENT_CLIENT_ID.getLogMessage(apxml));
		if (!ServiceUtils.isId(apxml.getValue("agent_client_id")))
			throw new IllegalArgumentException(LogMessages.INVALID_AGENT_CLIENT_ID.getLogMessage(apxml));
		getLogger().info(LogMessages.ENQUEUE_OUTBOUND_APXML_BEGIN.getLogMessage(apxml));
		updatePriority(apxml);
		updateProcessGroup(apxml);
		String queueName = enqueue(apxml, OUTBOUND_TYPE);
		// Called for its side effect: it registers a consumer for a queue seen for the first time,
		// so later dequeueOutbound calls include it.
		getOutboundConsumer(queueName);
		getLogger().info(LogMessages.ENQUEUE_OUTBOUND_APXML_SUCCESS.getLogMessage());
	}
	
	/**
	 * @see QueueManager#dequeueOutbound(List, int)
	 */
	@Override
	public Session dequeueOutbound (List<ObjectMessage> messages, int limit) throws JMSException {
		return dequeueOutbound(messages, limit, false);
	}
	
	/**
	 * @see QueueManager#dequeueRetryOutbound(List, int)
	 */
	@Override
	public Session dequeueRetryOutbound (List<ObjectMessage> messages, int limit) throws JMSException {
		return dequeueOutbound(messages, limit, true);
	}
	
	/**
	 * See {@link QueueManager#dequeueOutbound(List, int)} and
	 * {@link QueueManager#dequeueRetryOutbound(List, int)} for details.
	 */
	private synchronized Session dequeueOutbound (List<ObjectMessage> messages, int limit, boolean retry) throws JMSException {
		if (messages == null)
			throw new NullArgumentException("messages");
		if (limit < 1)
			throw new IllegalArgumentException(LogMessages.INVALID_LIMIT.getLogMessage(limit));
		
		// The caller's list is cleared only after the arguments pass validation.
		messages.clear();
		nonEmptyOutboundConsumers.clear();
		
		// Add the proper consumers first so outer loop terminates properly.
		Collection<String> outboundQueues;
		// Marked queues are served only by the retry variant and excluded from the normal one, so
		// no queue is read by both.
		if (retry)
			outboundQueues = retryOutboundQueues.keySet();
		else {
			Collection<String> queueNames = getOutboundConsumers().keySet();
			outboundQueues = new HashSet<String>();
			
			for (String queueName : queueNames) {
				if (!retryOutboundQueues.containsKey(queueName))
					outboundQueues.add(queueName);
			}
		}
		
		for (String outboundQueue : outboundQueues)
			nonEmptyOutboundConsumers.add(getOutboundConsumers().get(outboundQueue));
		
		// This is round-robin. Each pass takes at most one message from every remaining queue and
		// drops queues that return nothing. The loop ends when the limit is used up or every queue
		// came back empty.
		while (limit > 0 && !nonEmptyOutboundConsumers.isEmpty()) {
			Iterator<MessageConsumer> iter = nonEmptyOutboundConsumers.iterator();
			
			while (limit > 0 && iter.hasNext()) {
				MessageConsumer consumer = iter.next();
				// receiveNoWait returns null when no message is immediately available. Such a
				// queue is then dropped for the rest of this call.
				ObjectMessage message = (ObjectMessage)consumer.receiveNoWait();
				if (message != null) {
					messages.add(message);
					limit--;
				} else
					iter.remove();
			}
		}
		
		// The shared outbound session is returned so the caller can acknowledge or recover the
		// dequeued messages.
		return outboundSession;
	}
	
	/**
	 * @see QueueManager#getQueueSizes(String, String)
	 */
	@Override
	public long[] getQueueSizes(String domain, String name) throws Exception {
		// The slots follow getQueueNames(domain, name) order: inbound normal, inbound high,
		// outbound normal, outbound high. This is the index order documented on the interface.
		long[] sizes = new long[4];
		int i = 0;
		
		for (String queueName : getQueueNames(domain, name))
			sizes[i++] = getQueueSize(queueName);
		
		return sizes;
	}
	
	//                                  H E L P E R   M E T H O D S
	//-------------------------------------------------------------------------------------
	
	/**
	 * Gets the names of all queues in the MOM.
	 * @return The queue names.
	 * @throws Exception If an exception occurs when reading the queues.
	 */
	protected abstract List<String> getQueueNames () throws Exception;
	
	/**
	 * Gets the size of the specified queue.
	 * @param queueName The name of the queue to get the size of.
	 * @return The size of the queue.
	 * @throws Exception If an exception occurs when retrieving the size.
	 */
	protected abstract long getQueueSize (String queueName) throws Exception;
	
	/**
	 * Gets the names of the inbound normal, inbound high, outbound normal, and outbound high queues, in that order.
	 * @param domain The domain separating different client applications; must not be {@code null}
	 * or empty. The data for this domain must not previously have been purged, otherwise the numbers will
	 * be inaccurate.
	 * @param name The name identifying a particular Integration Agent client within an
	 * Telviro domain; must not be {@code null} or empty.
	 * @return The names of the inbound and outbound queues of the specified Integration Agent client.
	 */
	protected List<String> getQueueNames (String domain, String name) {
		StringUtils.ensureNonEmpty("domain", domain);
		StringUtils.ensureNonEmpty("name", name);
		
		List<String> queueNames = new ArrayList<String>(4);
		queueNames.add(getQueueName(domain, name, INBOUND_TYPE,  "normal"));
		queueNames.add(getQueueName(domain, name, INBOUND_TYPE,  "high"));
		queueNames.add(getQueueName(domain, name, OUTBOUND_TYPE, "normal"));
		queueNames.add(getQueueName(domain, name, OUTBOUND_TYPE, "high"));
		
		return queueNames;
	}
	
	/**
	 * Gets the {@link Map} of outbound {@link Queue Queues} which must be retried in {@link #dequeueRetryOutbound(List, int)}.
	 * This method is used by subclasses to determine whether to dequeue messages from the current {@link MessageConsumer}
	 * or not. See {@link QueueManager#markOutboundQueueForRetry(javax.jms.Destination, boolean)} and
	 * {@link QueueManager#unmarkOutboundQueueForRetry(javax.jms.Destination)} for details.
	 * @return The {@link Map} which must never be {@code null}.
	 */
	protected Map<String, Integer> getRetryOutboundQueues () {
		return retryOutboundQueues;
	}
	
	/**
	 * Returns the single connection factory used to retrieve the JMS connection.
	 * @return The {@link ConnectionFactory} used to retrieve the JMS connection.
	 * @throws UnsetEntityException If the connection factory has not been set.
	 */
	private ConnectionFactory getConnectionFactory () {
		if (connectionFactory == null)
			throw new UnsetEntityException("connectionFactory");

		return connectionFactory;
	}
	
	/**
	 * Sets the priority to {@link #DEFAULT_PRIORITY} if {@code apxml} does not have a recognized apia_priority token,
	 * which is currently "normal" or "high".
	 * @param apxml The {@link APXMLMessage} whose priority should be ensured. Must not be {@code null}.
	 */
	private void updatePriority (APXMLMessage apxml) {
		assert apxml != null;
		
		String priority = StringUtils.normalize(apxml.getValue("apia_priority"));
		// A missing or unrecognized value falls back to "normal". Accepted values are matched in
		// any case and stored lowercased, which the equals asserts in enqueue rely on.
		if (!(DEFAULT_PRIORITY.equalsIgnoreCase(priority) || "high".equalsIgnoreCase(priority))) {
			priority = DEFAULT_PRIORITY;
			getLogger().debug(LogMessages.SETTING_DEFAULT_PRIORITY.getLogMessage(DEFAULT_PRIORITY));
		}
		
		apxml.setToken("apia_priority", priority.toLowerCase(), APXMLToken.Type.STRING);
	}
	
	/**
	 * If {@code apxml} does not have a non-empty apia_process_group token, then it is set to
	 * DEFAULT_PROCESS_GROUP. If {@code apxml} has a value for the apia_process_group token
	 * which matches UNIQUE_PROCESS_GROUP case-insensitively (leading/trailing whitespace
	 * already removed), it is set to a new random GUID to force it to not be grouped in FIFO order.
	 * The apia_process_group token in {@code apxml} is set to be entirely lower-case.
	 * @param apxml The {@link APXMLMessage} whose apia_process_group token should be ensured. Must not be
	 * {@code null}.
	 */
	private void updateProcessGroup (APXMLMessage apxml) {
		assert apxml != null;
		
		String processGroup = StringUtils.normalize(apxml.getValue("apia_process_group"));
		// A null here means the message has no usable group, so it joins the shared default group.
		if (processGroup == null) {
			processGroup = DEFAULT_PROCESS_GROUP;
			getLogger().debug(LogMessages.SETTING_DEFAULT_PROCESS_GROUP.getLogMessage());
		} else if (UNIQUE_PROCESS_GROUP.equalsIgnoreCase(processGroup)) {
			// A fresh random UUID gives this message a group of its own, so it is never held in
			// FIFO order behind other messages.
			processGroup = UUID.randomUUID().toString();
			getLogger().debug(LogMessages.SETTING_UNIQUE_PROCESS_GROUP.getLogMessage(UNIQUE_PROCESS_GROUP, processGroup));
		}
		
		// Lowercasing makes group IDs case-insensitive, so "Billing" and "billing" share one
		// ordered group.
		apxml.setToken("apia_process_group", processGroup.toLowerCase(), APXMLToken.Type.STRING);
	}

	/**
	 * Enqueue an APXML message in the specified direction: inbound or outbound.
	 * @param apxml The {@link APXMLMessage} to enqueue.
	 * @param type The type of queue to use: "inbound" or "outbound".
	 * @return The name of the queue the message was sent to.
	 * @throws JMSException
	 */
	private String enqueue (APXMLMessage apxml, String type) throws JMSException {
		assert apxml != null;
		assert DEFAULT_PRIORITY.equals(apxml.getValue("apia_priority")) ||
			"high".equals(apxml.getValue("apia_priority"));
		assert apxml.getValue("apia_process_group").trim().length() > 0;
		assert INBOUND_TYPE.equals(type) || OUTBOUND_TYPE.equals(type);
		assert ServiceUtils.isId(apxml.getValue("agent_client_id"));

		Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			ObjectMessage msg = session.createObjectMessage(apxml);
			msg.setStringProperty(JMSX_GROUP_ID, apxml.getValue("apia_process_group"));
			
			String agent_client_id = apxml.getValue("agent_client_id");
			// For example, with domain "Acme", name "Svc", type outbound and priority high, the
			// queue name is "outbound.acme.svc.high".
			String queueName = getQueueName(ServiceUtils.getDomainFromId(agent_client_id), ServiceUtils.getNameFromId(agent_client_id), type, apxml.getValue("apia_priority"));
			
			getLogger().debug(LogMessages.ENQUEUE_DESTINATION.getLogMessage(queueName));
			final Queue queue = session.createQueue(queueName);
			MessageProducer producer = session.createProducer(queue);
			producer.send(msg);
			
			return queueName;
		} finally {
			session.close();
		}
	}
	
	/**
	 * Gets the name of the queue based on the domain, agent client ID, and priority.
	 * @param domain Must not be {@code null}, and its length must the same as the length of
	 * its trimmed value.
	 * @param name Must not be {@code null}, and its length must the same as the length of
	 * its trimmed value.
	 * @param type Must not be {@code null}.
	 * @param priority Must not be {@code null}.
	 * @return The queue name.
	 */
	private String getQueueName (String domain, String name, String type, String priority) {
		assert domain != null;
		assert domain.trim().length() == domain.length();
		assert name != null;
		assert name.trim().length() == name.length();
		assert type != null;
		assert priority != null;
		
		// Domain and name are lowercased, but type and priority are used as given. Callers pass
		// priority already lowercased. start() recognizes outbound queues by the "outbound" prefix
		// of this format.
		return type + '.' + domain.toLowerCase() + '.' + name.toLowerCase() + '.' + priority;
	}
	
	/**
	 * Gets the outbound {@link MessageConsumer} associated with the specified {@code queueName}.
	 * {@code queueName} must not be {@code null}, must have the same length as its trimmed value,
	 * and must have length greater than 0.
	 * @param queueName The name of the queue associated with the to-be-retrieved {@link MessageConsumer}.
	 * @return The {@link MessageConsumer} created previously by {@link #start()}, or created by this
	 * method if it is being called on a new queue.
	 * @throws JMSException
	 */
	private MessageConsumer getOutboundConsumer (String queueName) throws JMSException {
		assert queueName != null;
		assert queueName.trim().length() == queueName.length();
		assert queueName.length() > 0;
		
		MessageConsumer consumer;
		
		// The lock makes the get-then-put atomic. The concurrent map alone would let two threads
		// each create a consumer for the same queue. It is the lock dequeueOutbound holds, so the
		// single-threaded outbound session is never used by both at once.
		synchronized (this) { // synchronize in case more than one thread tries to create the same consumer
			MessageConsumer existingConsumer = getOutboundConsumers().get(queueName);
			
			if (existingConsumer == null) {
				// All outbound consumers live on the one outbound session, the session
				// dequeueOutbound hands to callers.
				existingConsumer = getOutboundSession().createConsumer(getOutboundSession().createQueue(queueName));
				getOutboundConsumers().put(queueName, existingConsumer);
			}
			
			consumer = existingConsumer;
		}
		
		return consumer;
	}
	
	/**
	 * Sets the {@link Connection} to use to access the MOM.
	 * @param connection The {@link Connection} to use. Must not be {@code null}.
	 */
	private void setConnection (Connection connection) {
		assert connection != null;
		this.connection = connection;
	}
	
	/**
	 * Gets the {@link Connection} to use to access the MOM.
	 * @return The {@link Connection} to use to access the MOM.
	 * @throws JMSException
	 */
	private Connection getConnection () throws JMSException {
		assert connection != null;
		return connection;
	}
	
	/**
	 * Sets the outbound {@link Session} used to receive outbound messages.
	 * @param outboundSession The new outbound session.
	 */
	private void setOutboundSession (Session outboundSession) {
		assert outboundSession != null;
		this.outboundSession = outboundSession;
	}
	
	/**
	 * Gets the outbound {@link Session} used to receive outbound messages.
	 * @return The outbound session.
	 */
	private Session getOutboundSession () {
		assert outboundSession != null;
		return outboundSession;
	}
	
	/**
	 * Sets the map of outbound {@link MessageConsumer MessageConsumers} of this
	 * Integration Agent's outbound session, keyed by queue name.
	 * @param outboundConsumers The new map of outbound {@link MessageConsumer MessageConsumers}.
	 */
	private void setOutboundConsumers (Map<String, MessageConsumer> outboundConsumers) {
		assert outboundConsumers != null;
		this.outboundConsumers = outboundConsumers;
	}
	
	/**
	 * Gets the map of outbound {@link MessageConsumer MessageConsumers} of the Integration Agent's outbound session.
	 * @return The map of outbound {@link MessageConsumer MessageConsumers}.
	 */
	private Map<String, MessageConsumer> getOutboundConsumers () {
		assert outboundConsumers != null;
		return outboundConsumers;
	}
}
