/*
 * Turns a Mule message into an HTTP response, and replaces the body with a printed stack trace
 * when the message carries an exception payload. Before printing, it strips one ComponentException
 * wrapper and then one RetriableException wrapper, each only if it has a cause, so the trace
 * starts at the underlying failure.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.retriable.RetriableException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.mule.providers.http.transformers.UMOMessageToHttpResponse;
import org.mule.umo.ComponentException;
import org.mule.umo.UMOEventContext;
import org.mule.umo.transformer.TransformerException;

/**
 * Transformes Mule message to HTTP response dumping the exception stack in case of error.
 */
public class ServiceHttpResponseTransformer extends UMOMessageToHttpResponse {
    @Override
    public Object transform(Object src, String encoding, UMOEventContext context) throws TransformerException {
        if (context.getMessage().getExceptionPayload() != null) {
            Throwable ex = context.getMessage().getExceptionPayload().getException();
            if (ex instanceof ComponentException && ex.getCause() != null) {
                ex = ex.getCause();
            }
            if (ex instanceof RetriableException && ex.getCause() != null) {
                ex = ex.getCause();
            }

            StringWriter buf = new StringWriter();
            // An auto-flushing PrintWriter writes the whole trace into buf, so it can be handed to
            // the parent transformer as a plain string body.
            ex.printStackTrace(new PrintWriter(buf, true));

            return super.transform(buf.toString(), encoding, context);
        } else {
            return super.transform(src, encoding, context);
        }
    }
}
