package com.telviro.integrationagent.jms;

import com.telviro.integrationagent.exceptions.retriable.RetriableException;
import com.telviro.integrationagent.exceptions.retriable.RetryPolicy;
import com.telviro.integrationagent.util.ExceptionUtils;

import java.lang.reflect.Field;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.command.ActiveMQMessage;
import org.mule.config.i18n.CoreMessages;
import org.mule.impl.RequestContext;
import org.mule.providers.jms.JmsClientAcknowledgeTransaction;
import org.mule.transaction.IllegalTransactionStateException;
import org.mule.umo.TransactionException;

/**
 * JMS client-acknowledge transaction whose rollback applies the retry policy of a
 * {@link RetriableException} to the redelivery of the message.
 */
public class RetriableJmsTransaction extends JmsClientAcknowledgeTransaction {

	/**
	 * Kept as an ActiveMQMessage so the redelivery counter and broker time can be read. setMessage
	 * therefore rejects other message types with a ClassCastException.
	 */
	private ActiveMQMessage message;
	private ActiveMQMessageConsumer consumer;
	
	@Override
	public void setMessage(Message message) {
		super.setMessage(message);
		this.message = (ActiveMQMessage)message;
	}
	
	/**
	 * This must be set before a rollback, because doRollback dereferences the consumer.
	 */
	public void setConsumer(ActiveMQMessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * The {@link RetriableJmsMessageReceiver} binds the session of the consumer that received the
	 * message, the session's one consumer and the consumer that doRollback needs. ActiveMQSession
	 * keeps its consumers in a protected list with no getter, so the list is read reflectively.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void bindResource(Object key, Object resource) throws TransactionException {
		super.bindResource(key, resource);
		if (resource instanceof ActiveMQSession) {
			try {
				Field consumers = ActiveMQSession.class.getDeclaredField("consumers");
				consumers.setAccessible(true);
				setConsumer(((List<ActiveMQMessageConsumer>) consumers.get(resource)).get(0));
			} catch (ReflectiveOperationException e) {
				throw new IllegalTransactionStateException(CoreMessages.transactionCannotReadState(), e);
			}
		}
	}

    protected void doRollback() throws TransactionException
    {
        ActiveMQSession session = (ActiveMQSession)resource;
        
        // The consumer's own policy is saved here and restored in finally, so the override affects
        // only this recover.
        RedeliveryPolicy origRedeliveryPolicy = this.consumer.getRedeliveryPolicy();
        try
        {
        	// Update the redelivery policy so the exception resultant policy
        	// will be used here
        	this.updateRedeliveryPolicy();
        	// The policy is swapped before recover so the redelivery that recover triggers is
        	// governed by the exception's retry policy.
        	session.recover();
        }
        catch (JMSException e)
        {
            throw new TransactionException(CoreMessages.transactionRollbackFailed(), e);
        }
        finally
        {
            // Restore the original redelivery policy
        	this.consumer.setRedeliveryPolicy(origRedeliveryPolicy);
        }
    }
    
    /**
     * Installs on the consumer a redelivery policy derived from the retry policy
     * of the RetriableException that caused the rollback.
     */
    private void updateRedeliveryPolicy() {
    	
    	// If there is no exception on the current Mule request context, use the default policy
    	if (RequestContext.getExceptionPayload() == null)
    		return;
    	
        // If the message didn't cause a RetriableException, don't do anything
        RetriableException ex = ExceptionUtils.getSpecificCause(
        		RequestContext.getExceptionPayload().getException(),
        		RetriableException.class);
        // Any exception other than a RetriableException keeps the consumer's current policy.
        if (ex == null)
        	return;
        
        final RetryPolicy retryPolicy = ex.getRetryPolicy();
        // The anonymous policy reads the message each time it is called, so its decisions follow
        // the current redelivery counter.
        this.consumer.setRedeliveryPolicy(new org.apache.activemq.RedeliveryPolicy() {
            private static final long serialVersionUID = 4964037890194035295L;

            @Override
            public int getMaximumRedeliveries() {
            	// We add one to the redelivery counter since that value starts at zero.
            	// This keeps this value consistent with values passed into RetryPolicy
            	// methods.
            	final int numAttempts = message.getRedeliveryCounter() + 1;
            	// Returning counter + 1 allows one more redelivery, while returning the counter
            	// stops redelivery. For example, with a counter of 2 the attempt number is 3, and
            	// the result is 3 if retriable, otherwise 2.
            	final long firstAttemptTimestamp = message.getBrokerOutTime();
            	if (retryPolicy.isRetriable(numAttempts, firstAttemptTimestamp))
            		return message.getRedeliveryCounter() + 1;
            	else
            		return message.getRedeliveryCounter();
            }

            @Override
            public long getInitialRedeliveryDelay() {
                // The first delay is requested as attempt 1 with no previous delay.
                return retryPolicy.getDelay(1, 0L);
            }

            @Override
            public long getNextRedeliveryDelay(long previousDelay) {
            	// We add one to the redelivery counter since that value starts at zero.
            	// This keeps this value consistent with values passed into RetryPolicy
            	// methods.
            	final int numAttempts = message.getRedeliveryCounter() + 1;
            	return retryPolicy.getDelay(numAttempts, previousDelay);
            }
        });
    }
}
