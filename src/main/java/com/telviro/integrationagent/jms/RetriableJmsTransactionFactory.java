package com.telviro.integrationagent.jms;

import org.mule.umo.TransactionException;
import org.mule.umo.UMOTransaction;
import org.mule.umo.UMOTransactionFactory;

/**
 * Creates the {@link RetriableJmsTransaction} of each message received from a service's inbound
 * queue. Like Mule's JMS client-acknowledge transactions, it is not a transacted one: commit
 * acknowledges the message and rollback recovers the session.
 */
public class RetriableJmsTransactionFactory implements UMOTransactionFactory {

	/**
	 * @see UMOTransactionFactory#beginTransaction()
	 */
	public UMOTransaction beginTransaction() throws TransactionException {
		RetriableJmsTransaction transaction = new RetriableJmsTransaction();
		transaction.begin();
		return transaction;
	}

	/**
	 * @see UMOTransactionFactory#isTransacted()
	 */
	public boolean isTransacted() {
		return false;
	}
}
