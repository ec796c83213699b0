/*
 * Response transformer that rewrites the request's exception payload into an AxisFault-based form
 * and always returns the message body unchanged. It reads the exception from RequestContext and
 * first looks for an AxisFault through ExceptionUtils.getSpecificCause. If there is none, it looks
 * for a SOAPAware and converts its fault info to an AxisFault. Whichever is found is wrapped in a
 * MuleException and stored back as the new payload.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.SOAPAware;
import com.telviro.integrationagent.util.ExceptionUtils;

import org.apache.axis.AxisFault;
import org.mule.MuleException;
import org.mule.impl.RequestContext;
import org.mule.impl.message.ExceptionPayload;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

/**
 * SOAP response transformer for our consumers.
 * It is supposed to adjust the response to whatever they expect it to be.
 */
public class ServiceAxisResponseTransformer extends AbstractTransformer {
    protected Object doTransform(Object src, String encoding) throws TransformerException {
        final Throwable ex = (RequestContext.getExceptionPayload() != null)
                ? RequestContext.getExceptionPayload().getException()
                : null;
        if (ex == null) {
            return src;
        }

        // The AxisFault lookup runs first, so when both kinds are found the AxisFault wins and the
        // SOAPAware is never consulted.
        AxisFault axisFault = ExceptionUtils.getSpecificCause(ex, AxisFault.class);
        if (axisFault != null) {
            updateException(axisFault);
            return src;
        }

        SOAPAware soapAware = ExceptionUtils.getSpecificCause(ex, SOAPAware.class);
        if (soapAware != null) {
            updateException(ExceptionUtils.toAxisFault(soapAware.getFaultInfo()));
            return src;
        }

        return src;
    }

    /**
     * Returning true lets the transformer run on a null body as well, and that null is passed
     * through as is.
     */
    public boolean isAcceptNull() {
        return true;
    }

    private void updateException(Exception ex) {
        RequestContext.setExceptionPayload(new ExceptionPayload(new MuleException(ex)));
    }
}
