package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.DiscardProcessingException;
import com.telviro.integrationagent.exceptions.DiscardProcessingNotImplementedException;

import org.apache.activemq.command.ActiveMQObjectMessage;

/**
 * A component that implements this interface can discard an APXML message from
 * an inbound queue for this service, should it be unable to process it.
 */
public interface DiscardAware {

   /**
    * Discards the message without attempting to process it.
    * 
    * @param jmsMessage
    *           A JMS message that wraps the original APXML message
    * @throws DiscardProcessingNotImplementedException
    *            if discard processing has been intentionally not implemented
    * @throws DiscardProcessingException
    *            If the message could not be discarded due to an exception
    */
   public void discard(ActiveMQObjectMessage jmsMessage) throws DiscardProcessingNotImplementedException, 
                                                                DiscardProcessingException;
}
