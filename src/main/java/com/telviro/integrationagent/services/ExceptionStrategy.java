package com.telviro.integrationagent.services;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.exceptions.DiscardProcessingException;
import com.telviro.integrationagent.exceptions.DiscardProcessingNotImplementedException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceCancellationException;
import com.telviro.integrationagent.exceptions.ServiceInterruptedException;
import com.telviro.integrationagent.exceptions.ServiceStateException;
import com.telviro.integrationagent.exceptions.ServiceTimeoutException;
import com.telviro.integrationagent.exceptions.retriable.FixedDelayPolicy;
import com.telviro.integrationagent.exceptions.retriable.MaxAttemptRetryPolicy;
import com.telviro.integrationagent.exceptions.retriable.RetriableException;
import com.telviro.integrationagent.exceptions.retriable.RetryPolicy;
import com.telviro.integrationagent.util.ExceptionUtils;

import java.beans.ExceptionListener;
import java.util.Date;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.mule.impl.RequestContext;
import org.mule.impl.message.ExceptionPayload;
import org.mule.umo.ComponentException;
import org.mule.umo.TransactionException;
import org.mule.umo.UMOMessage;

/**
 * Implements Integration Service exception handling strategy for all events.
 */
public class ExceptionStrategy extends ProxyAwareImpl implements ExceptionListener {

   //===================================================
   // [ PRIVATE MEMBERS ]
   //===================================================
   
   private RetryPolicy indefiniteRetryPolicy;
   /**
    * Unlike the indefinite policy, these two are final and stay fixed after construction.
    */
   private final RetryPolicy timeoutRetryPolicy;
   private final RetryPolicy noRetryPolicy;
   
   //===================================================
   // [ PUBLIC INTERFACE ]
   //===================================================
   
   /**
    * Constructor.
    */
   public ExceptionStrategy() {
      
      // Integer.MAX_VALUE attempts with no delay stands in for retrying
      // indefinitely.
      this.indefiniteRetryPolicy = new MaxAttemptRetryPolicy(Integer.MAX_VALUE, new FixedDelayPolicy(0));
      
      // The 10000 here is the 10-second wait between the three attempts described in
      // exceptionThrown; keep that comment in step if either number changes.
      this.timeoutRetryPolicy = new MaxAttemptRetryPolicy(3, new FixedDelayPolicy(10000));
      // A limit of one attempt is the policy attached to unexpected exceptions.
      this.noRetryPolicy = new MaxAttemptRetryPolicy(1, new FixedDelayPolicy(0));
   }
   
   //======================================================
   // [ EXCEPTIONLISTENER API ]
   //======================================================
   
   @Override
    public void exceptionThrown(Exception ex) {
      
      // A null exception is rejected rather than treated as unexpected.
      if (ex == null) {
         throw new NullArgumentException("ex");
      }
      
      // Handle service state management exceptions.  These are transient, so
      // the request is retried indefinitely and logged at INFO level.
      Exception cause = ExceptionUtils.getSpecificCause(ex, ServiceStateException.class);
      // The checks below run in a fixed order and the first cause found wins. A chain holding both
      // a state exception and a timeout is handled as transient, not as a timeout.
      if (cause != null) {
         handleTransientException(cause, Level.INFO);
         return;
      }
      
      // Handle service cancellation exceptions.  These are transient as well,
      // but are logged at WARN level because the inbound request could not be
      // processed.
      cause = ExceptionUtils.getSpecificCause(ex, ServiceCancellationException.class);
      if (cause != null) {
          handleTransientException(cause, Level.WARN);
          return;
      }
      
      // Handle interruption exceptions just like cancellation exceptions
      cause = ExceptionUtils.getSpecificCause(ex, ServiceInterruptedException.class);
      if (cause != null) {
          handleTransientException(cause, Level.WARN);
          return;
      }
      
      // Handle timeout exceptions.  These might be recoverable if the external
      // system catches up.  We will make up to three attempts, waiting 10 
      // seconds between them.
      ServiceTimeoutException timeoutEx = ExceptionUtils.getSpecificCause(ex, ServiceTimeoutException.class);
      if (timeoutEx != null) {
         handleTimeoutException(timeoutEx);
         return;
      }
      
      // Handle DiscardProcessingExceptions, which happen while discarding a
      // message that could not be processed.
      DiscardProcessingException discardEx = ExceptionUtils.getSpecificCause(ex, DiscardProcessingException.class);
      // Discard failures are tested before RetriableException, so a discard problem found in the
      // cause chain is never given a retry policy.
      if (discardEx != null) {
         handleDiscardException(discardEx);
         return;
      }
      
      // Handle retriable exceptions
      RetriableException retriable = ExceptionUtils.getSpecificCause(ex, RetriableException.class);
      if (retriable != null) {
         // The chain's own RetriableException is recorded unwrapped, so the policy chosen where it
         // was thrown is kept.
         handleRetriableException(retriable);
         return;
      }
      
      // Handle unexpected exceptions
      handleUnexpectedException(ex);
   }
   
   //======================================================
   // [ EXCEPTION HANDLING METHODS ]
   //======================================================
   
   private void handleTransientException(Exception ex, Priority priority) {
       
       // getRequest reads RequestContext.getEvent(), so every handler must run while a Mule event
       // is current.
       getLogger().log(priority, LogMessages.EXCEPTION_STRATEGY_TRANSIENT.getLogMessage(ex.getMessage(), getRequest()));
       recordException(new RetriableException(ex, this.indefiniteRetryPolicy));
       rollback();
       
   }
   
   /**
    * Same steps as the transient handler, but the retry policy is capped at three attempts and the
    * stack trace is logged.
    */
   private void handleTimeoutException(ServiceTimeoutException ex) {
      
      getLogger().warn(LogMessages.EXCEPTION_STRATEGY_TIMEOUT.getLogMessage(ex.getMessage(), getRequest()), ex);
      recordException(new RetriableException(ex, this.timeoutRetryPolicy));
      rollback();
      
   }
   
   private void handleRetriableException(RetriableException ex) {
      
      Throwable cause = ex.getCause();
      
      getLogger().warn(LogMessages.EXCEPTION_STRATEGY_RETRIABLE.getLogMessage(getProxy().getDomain(), getProxy().getName(), cause, ex.getRetryPolicy(), getRequest()), ex);
      recordException(ex);
      rollback();
      
   }
   
   /**
    * Neither branch calls recordException, rollback or the health monitor.
    */
   private void handleDiscardException(DiscardProcessingException ex) {
      
      if (ex instanceof DiscardProcessingNotImplementedException) {
         // Note that the APXMLMessage has been discarded and no attempt is 
         // made to record the exception or revert the transaction.
         getLogger().error(LogMessages.EXCEPTION_STRATEGY_DISCARD_NOT_IMPLEMENTED.getLogMessage(getProxy().getDomain(), getProxy().getName(), getRequest()));
      } else {
         // Note that the APXMLMessage has been discarded and no attempt is 
         // made to record the exception or revert the transaction.
         Throwable cause = ex.getCause();
         getLogger().error(LogMessages.EXCEPTION_STRATEGY_DISCARD_EXCEPTION.getLogMessage(getProxy().getDomain(), getProxy().getName(), getRequest(), cause), cause);
      }
      
   }
   
   /**
    * The root cause is what gets logged and reported, but the full exception is what gets recorded
    * with the no-retry policy.
    */
   private void handleUnexpectedException(Exception ex) {
      
      // Report the root cause of the exception
      Throwable cause = ExceptionUtils.getRoot(ex); 
      getLogger().error(LogMessages.EXCEPTION_STRATEGY_UNEXPECTED.getLogMessage(getProxy().getDomain(), getProxy().getName(), cause, getRequest()), cause);
      // Only this handler reports the failure to the health monitor.
      getHealthMonitor().serviceRequestFailed(getProxy(), new Date(), cause);
      recordException(new RetriableException(ex, this.noRetryPolicy));
      rollback();
      
   }

   //===================================================
   // [ PRIVATE IMPLEMENTATION METHODS ]
   //===================================================
   
   private void recordException(Exception ex) {
   
       // The retry policy reaches Mule inside this payload, attached to the current event's
       // message and component.
       ComponentException umoException = new ComponentException(RequestContext.getEvent().getMessage(), RequestContext.getEvent().getComponent(), ex);
      RequestContext.setExceptionPayload(new ExceptionPayload(umoException));
      
   }
   
   private void rollback() {
      
      try {
          // recordException always runs before this call, so a failure here leaves the payload set
          // but the transaction not marked.
          RequestContext.getEventContext().markTransactionForRollback();
      } catch(TransactionException ex) {
         // This shouldn't happen, so just re-throw as a runtime exception
         throw new RuntimeException(ex);
      }
      
   }
   
   private String getRequest() {
       
       UMOMessage umoMessage = RequestContext.getEvent().getMessage();
       Object payload = umoMessage.getPayload();
       // An APXML payload is described by its own toString. Any other payload falls back to the
       // message properties.
       if(payload instanceof ActiveMQObjectMessage) {
           try {
               Object amqMsg =((ActiveMQObjectMessage) payload).getObject();
               if(amqMsg instanceof APXMLMessage) {
                   return getAPXML(((ActiveMQObjectMessage) payload));
               }
           } catch(JMSException ex) {
               ; // ignore and fall back to the message properties
           }
       }
       
       // Properties are joined as name=value pairs, e.g. a=1 and b=2 give "a=1,b=2". A property
       // with no string value prints as an empty value.
       StringBuilder buf = new StringBuilder();
       for(String name: (java.util.Set<String>) umoMessage.getPropertyNames()) {
           buf.append(name + "=" + umoMessage.getStringProperty(name, "") + ",");
       }
       // The length check keeps setLength from going negative when there are no properties, in
       // which case the result is "".
       if(buf.length() > 0) {
           buf.setLength(buf.length() - 1);
       }
       return buf.toString();
       
   }
   
   private String getAPXML(ActiveMQObjectMessage jmsMessage)
           throws JMSException {
       
       // The cast holds only because getRequest has already checked the object's type.
       return ((APXMLMessage) jmsMessage.getObject()).toString();
       
   }
   
}
