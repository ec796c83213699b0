/*
 * Builds the HTTP reply for a submission, with an APXML agent message as its body. If the current
 * message carries an exception payload, the body is an error message and the payload is cleared.
 * Otherwise the body is an OK message, which carries the transaction id when the source is an
 * APXMLMessage. Status is set to 200 and Content-Type to text/xml in both cases.
 */
package com.telviro.integrationagent.apclient;

import com.telviro.integrationagent.apxml.APXMLAgentErrorMessage;
import com.telviro.integrationagent.apxml.APXMLAgentOKMessage;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.exceptions.APClientAware;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.ExceptionUtils;

import java.io.IOException;

import org.mule.providers.http.HttpResponse;
import org.mule.providers.http.transformers.UMOMessageToHttpResponse;
import org.mule.umo.UMOEventContext;
import org.mule.umo.UMOExceptionPayload;
import org.mule.umo.UMOMessage;
import org.mule.umo.transformer.TransformerException;

/**
 * Transforms UMOMessages to APXML.
 * 
 */
public class UMOMessageToAPXMLMessage extends UMOMessageToHttpResponse {
    private static final String CONTENT_TYPE = "text/xml";

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.mule.providers.http.transformers.UMOMessageToHttpResponse#createResponse(java.lang.Object
     * , java.lang.String, org.mule.umo.UMOEventContext)
     */
    @Override
    protected HttpResponse createResponse(Object src, String encoding, UMOEventContext context)
            throws IOException, TransformerException {
        if (context == null) {
            throw new NullArgumentException("context");
        }

        // The exception payload is read from the context's message rather than from src, which is
        // where an exception recorded for this request would be found.
        UMOMessage msg = context.getMessage();
        APXMLMessage response = null;

        if (msg.getExceptionPayload() != null) {
            response = processException(msg.getExceptionPayload());

            // Remove the exception from the message once it has been turned into a response.
            msg.setExceptionPayload(null);
        } else {
            if (src instanceof APXMLMessage) {
                response = new APXMLAgentOKMessage(((APXMLMessage) src).getTransactionId());
            } else {
                response = new APXMLAgentOKMessage();
            }
        }

        // Errors are reported inside the XML body, so the HTTP status stays 200 even when the
        // response is an error message.
        msg.setIntProperty("http.status", 200);
        msg.setStringProperty("Content-Type", CONTENT_TYPE);

        // The APXML message is serialized through toString and handed to the superclass with the
        // original encoding and context to build the actual HTTP response.
        return super.createResponse(response.toString(), encoding, context);
    }

    private static APXMLAgentErrorMessage processException(UMOExceptionPayload payload) {
        // A cause implementing APClientAware, as found by ExceptionUtils.getSpecificCause, is
        // preferred for the error message. Only when none is found is the root of the exception
        // chain used.
        APClientAware exception = ExceptionUtils.getSpecificCause(payload.getException(),
                                                                  APClientAware.class);
        if (exception != null) {
            return (new APXMLAgentErrorMessage(exception));
        }
        return (new APXMLAgentErrorMessage(ExceptionUtils.getRoot(payload.getException())));
    }
}
