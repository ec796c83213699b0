/*
 * Adjusts a JMS service response by turning some failures into retriable exceptions, while
 * returning the body unchanged. It reads the exception from RequestContext, unwraps one
 * MessagingException level, and then chooses by type. State and interruption failures are wrapped
 * in a RetriableException with an unbounded retry policy. An invocation failure is replaced by a
 * RetriableException found through ExceptionUtils.getSpecificCause, if there is one. Any other
 * exception leaves the payload as it was.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.ServiceInterruptedException;
import com.telviro.integrationagent.exceptions.ServiceInvocationException;
import com.telviro.integrationagent.exceptions.ServiceStateException;
import com.telviro.integrationagent.exceptions.retriable.FixedDelayPolicy;
import com.telviro.integrationagent.exceptions.retriable.MaxAttemptRetryPolicy;
import com.telviro.integrationagent.exceptions.retriable.RetriableException;
import com.telviro.integrationagent.exceptions.retriable.RetryPolicy;
import com.telviro.integrationagent.util.ExceptionUtils;

import org.mule.impl.RequestContext;
import org.mule.impl.message.ExceptionPayload;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.MessagingException;
import org.mule.umo.transformer.TransformerException;

/* 
 * The class handles the service response adjusting it to the AP expectations.
 */
public class ServiceJMSResponseTransformer extends AbstractTransformer {
    protected Object doTransform(Object src, String encoding) throws TransformerException {
        Throwable ex = RequestContext.getExceptionPayload() != null
                ? RequestContext.getExceptionPayload().getException()
                : null;
        // success scenario
        if (ex == null) {
            return src;
        }

        if (ex instanceof MessagingException) {
            // If the MessagingException has no cause, ex becomes null, none of the branches below
            // match, and the original payload stays.
            ex = ex.getCause(); // switch to nested exception
        }

        if (ex instanceof ServiceStateException) {
            // we should retry infinitely to ensure our message is processed once ready
            makeRetriable(ex, getIndefiniteRetryPolicy());
        } else if (ex instanceof ServiceInterruptedException) {
            // taks may be continued on another node, we need to retry to ensure it is processed
            makeRetriable(ex, getIndefiniteRetryPolicy());
        } else if (ex instanceof ServiceInvocationException) {
            RetriableException retriableEx = ExceptionUtils.getSpecificCause(ex, RetriableException.class);
            if (retriableEx != null) {
                RequestContext.setExceptionPayload(new ExceptionPayload(retriableEx));
            }
        }

        return src;
    }

    public boolean isAcceptNull() {
        return true;
    }

    private void makeRetriable(Throwable ex, RetryPolicy retryPolicy) {
        RequestContext.setExceptionPayload(new ExceptionPayload(new RetriableException(ex, retryPolicy)));
    }

    /**
     * Both retry branches share this policy: Integer.MAX_VALUE attempts with a FixedDelayPolicy of
     * 0L, built once per transformer instance when the field is initialised.
     */
    private RetryPolicy getIndefiniteRetryPolicy() {
        assert indefiniteRetryPolicy != null;

        return indefiniteRetryPolicy;
    }

    // fields
    private RetryPolicy indefiniteRetryPolicy = new MaxAttemptRetryPolicy(Integer.MAX_VALUE,
            new FixedDelayPolicy(0L));
}
