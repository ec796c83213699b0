/*
 * Turns a raw HTTP submission into one of two submission objects. doTransform decodes the body to
 * a string, appends the URL query string for POST requests, and parses the result as form-encoded
 * pairs. verifyKeys then checks those pairs, and the presence of "message" or "mapdata" picks the
 * submission kind. On the data map path, the service named by the first mapdata token is looked up
 * to read a password. The logger and services manager must be set before transforming, because
 * their getters throw while unset.
 */
package com.telviro.integrationagent.apclient;

import com.telviro.integrationagent.APClientGatewayImpl;
import com.telviro.integrationagent.ServicesManager;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.exceptions.APClientSubmissionException;
import com.telviro.integrationagent.exceptions.MultipleServicesInDomainException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.util.StringUtils;
import com.telviro.integrationagent.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mule.impl.RequestContext;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

/**
 * Transforms HTTP traffic into APXML messages.
 * 
 */
public class HttpToAPXMLMessage extends AbstractTransformer {
    /**
     * Default for the client address when the request message has no REMOTE_ADDR property.
     */
    private static final String REMOTE_ADDR_UNKNOWN = "UNKNOWN";

    private static final String MESSAGE_KEY = "message";
    private static final String TRANSACTION_ID_KEY = "transactionid";
    private static final String MAPDATA_KEY = "mapdata";

    private static final String HTTP_REQUEST_KEY = "http.request";
    /**
     * Also returned by getPostUrlParameters when the request line has no '?', so "no query string"
     * and "no request property" both give an empty string.
     */
    private static final String HTTP_REQUEST_UNKNOWN = "";

    private static final String HTTP_METHOD_KEY = "http.method";
    private static final String HTTP_METHOD_UNKNOWN = "";
    private static final String HTTP_METHOD_POST = "POST";

    /**
     * The only parameter names verifyKeys accepts; any other key rejects the whole submission.
     */
    private static final Set<String> RECOGNIZED_KEYS;
    static {
        RECOGNIZED_KEYS = new HashSet<String>();
        RECOGNIZED_KEYS.add(MESSAGE_KEY);
        RECOGNIZED_KEYS.add(TRANSACTION_ID_KEY);
        RECOGNIZED_KEYS.add(MAPDATA_KEY);
    }

    private ServicesManager servicesManager;

    private Logger logger;

    /**
     * Sets the logger.
     * 
     * @param logger
     *            the logger.
     * 
     * @throws NullArgumentException
     *             if logger is null.
     */
    public void setLogger(Logger logger) {
        // Rejecting null here means getLogger can only throw when this setter was never called.
        if (logger == null) {
            throw new NullArgumentException("logger");
        }

        this.logger = logger;
    }

    /**
     * Sets the ServicesManager instance.
     * 
     * @param servicesManager
     *            the services manager.
     * 
     * @throws NullArgumentException
     *             if servicesManager is null.
     */
    public void setServicesManager(ServicesManager servicesManager) {
        if (servicesManager == null) {
            throw new NullArgumentException("servicesManager");
        }

        this.servicesManager = servicesManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.mule.transformers.AbstractTransformer#doTransform(java.lang.Object,
     * java.lang.String)
     */
    @Override
    public Object doTransform(Object src, String encoding) throws TransformerException {
        // These two checks sit outside the try below, so they throw NullArgumentException directly
        // instead of a wrapped TransformerException.
        if (src == null) {
            throw new NullArgumentException("src");
        }
        if (encoding == null) {
            throw new NullArgumentException("encoding");
        }

        // Everything in this block, including an unset logger or services manager, surfaces as a
        // TransformerException wrapping the cause.
        try {
            getLogger().debug(LogMessages.HTTP_TO_APXML_BEGIN.getLogMessage(src, encoding));

            String data = decodePost(src, encoding);

            getLogger().debug(LogMessages.HTTP_TO_APXML_PARSING.getLogMessage(data));

            Map<String, List<String>> params = parseSubmission(data, encoding);

            getLogger().debug(LogMessages.HTTP_TO_APXML_PARAMS.getLogMessage(params));

            // After verifyKeys, exactly one of "message" or "mapdata" is present, so the else
            // branch is always a data map post.
            if (isMessagePost(params)) {
                getLogger().debug(LogMessages.HTTP_TO_APXML_MESSAGE_SUBMISSION.getLogMessage());

                return transformMessage(data, params);
            } else {
                assert isDataMapPost(params);

                getLogger().debug(LogMessages.HTTP_TO_APXML_DATAMAP_SUBMISSION.getLogMessage());

                return transformDataMap(data, params);
            }
        } catch (Exception e) {
            throw new TransformerException(this, e);
        }
    }

    private String decodePost(Object src, String encoding) {
        assert src != null;
        assert encoding != null;

        String data;
        // Bytes are decoded with the given charset; if the JVM does not support that charset,
        // decoding falls back to the platform default instead of failing. Any other object is used
        // through toString.
        if (src instanceof byte[]) {
            if (encoding != null) {
                try {
                    data = new String(((byte[]) src), encoding);
                } catch (UnsupportedEncodingException e) {
                    data = new String(((byte[]) src));
                }
            } else {
                data = new String(((byte[]) src));
            }
        } else {
            data = src.toString();
        }

        // For POSTs the URL query is merged into the body, so parameters may arrive in either
        // place. For example, body "mapdata=svc&mapdata=a" with request "/x?transactionid=7"
        // becomes "mapdata=svc&mapdata=a&transactionid=7". This merged string is also what the
        // submission objects receive as data.
        if (isHttpPost()) {
            String urlParams = getPostUrlParameters();
            if (urlParams.length() > 0) {
                data += "&" + urlParams;
            }
        }

        return data;
    }

    private static Map<String, List<String>> parseSubmission(String data, String encoding)
            throws APClientSubmissionException {
        assert data != null;
        assert encoding != null;

        // Parse errors and key-validation errors are both rethrown as APClientSubmissionException,
        // which carries the raw submitted string.
        try {
            Map<String, List<String>> params = UrlUtils.parseQueryString(data, encoding);
            verifyKeys(params);
            return params;
        } catch (Exception e) {
            throw new APClientSubmissionException(e, data);
        }
    }

    private static void verifyKeys(Map<String, List<String>> params) {
        assert params != null;

        // The unknown-key check runs first, so the error names the offending key before any rule
        // about combinations is applied.
        for (String key : params.keySet()) {
            if (!RECOGNIZED_KEYS.contains(key)) {
                throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_URECOGNIZED_PARAMETER_KEY
                        .getLogMessage(key));
            }
        }

        // A valid submission has either one "message" or one or more "mapdata" values, never both.
        // An optional single "transactionid" is allowed only with "mapdata"; "mapdata" itself may
        // repeat.
        if (!params.containsKey(MESSAGE_KEY) && !params.containsKey(MAPDATA_KEY)) {
            throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_NO_POST_METHODS.getLogMessage());
        }

        if (params.containsKey(TRANSACTION_ID_KEY) && !params.containsKey(MAPDATA_KEY)) {
            throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_TRANSACTION_ID_WITHOUT_MAPDATA
                    .getLogMessage());
        }

        if (params.containsKey(MESSAGE_KEY) && params.containsKey(MAPDATA_KEY)) {
            throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_TWO_POST_METHODS.getLogMessage());
        }

        if (params.containsKey(MESSAGE_KEY) && params.get(MESSAGE_KEY).size() > 1) {
            throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_MULTIPLE_MESSAGE_KEYS.getLogMessage());
        }

        if (params.containsKey(TRANSACTION_ID_KEY) && params.get(TRANSACTION_ID_KEY).size() > 1) {
            throw new IllegalArgumentException(LogMessages.HTTP_TO_APXML_MULTIPLE_TRANSACTION_ID_KEYS
                    .getLogMessage());
        }
    }

    private static boolean isMessagePost(Map<String, List<String>> params) {
        assert params != null;

        return params.containsKey(MESSAGE_KEY);
    }

    private static boolean isDataMapPost(Map<String, List<String>> params) {
        assert params != null;

        return params.containsKey(MAPDATA_KEY);
    }

    private APClientGatewayImpl.MessageSubmission transformMessage(String data, Map<String, List<String>> params) {
        assert data != null;
        assert params != null;
        assert params.get(MESSAGE_KEY) != null;
        assert params.get(MESSAGE_KEY).size() == 1;

        // Uses the single message value and passes the full decoded string and the client address
        // along with it.
        return new APClientGatewayImpl.MessageSubmission(data, params.get(MESSAGE_KEY).get(0), getRemoteAddr());
    }

    private APClientGatewayImpl.DataMapSubmission transformDataMap(String data, Map<String, List<String>> params) {
        assert data != null;
        assert !params.containsKey(TRANSACTION_ID_KEY) || params.get(TRANSACTION_ID_KEY).size() == 1;
        assert params.get(MAPDATA_KEY) != null;
        assert params.get(MAPDATA_KEY).size() >= 1;

        // Without a "transactionid" key the submission carries a null transaction id.
        String transactionId = (params.containsKey(TRANSACTION_ID_KEY) ? params.get(TRANSACTION_ID_KEY).get(0)
                : null);
        List<String> tokens = params.get(MAPDATA_KEY);

        String apiaPassword = null;
        // The first mapdata token names the target service. It is still included in the token
        // array passed both to applyDataMap and to the submission.
        String serviceId = tokens.get(0);
        try {
            // The service's data map is applied to all tokens, and its constants are then applied
            // to the message. The "apia_password" value is read only after both steps. A missing
            // service, several matching services or any other failure leaves the password null.
            ServiceProxy proxy = this.getTargetedService(serviceId);

            APXMLMessage apxml = proxy.applyDataMap(tokens.toArray(new String[tokens.size()]));
            proxy.applyConstants(apxml);

            apiaPassword = apxml.getValue("apia_password");
        } catch (Exception e) {
            // The password lookup is best-effort; on failure the submission goes on without one.
        } // catch

        return new APClientGatewayImpl.DataMapSubmission(data, transactionId, apiaPassword, tokens
                .toArray(new String[tokens.size()]), getRemoteAddr());
    }

    private String getRemoteAddr() {
        // Reads the client address from the current Mule event's message, so this only works while
        // a request context is active.
        return RequestContext.getEventContext().getMessage().getStringProperty("REMOTE_ADDR", REMOTE_ADDR_UNKNOWN);
    }

    private boolean isHttpPost() {
        // The comparison with "POST" is case-sensitive. A missing method property gives the empty
        // default and therefore false.
        return RequestContext.getEventContext().getMessage().getStringProperty(HTTP_METHOD_KEY, HTTP_METHOD_UNKNOWN)
                .equals(HTTP_METHOD_POST);
    }

    private String getPostUrlParameters() {
        String request = RequestContext.getEventContext().getMessage().getStringProperty(HTTP_REQUEST_KEY,
                                                                                         HTTP_REQUEST_UNKNOWN);

        // Keeps only what follows the first '?', trimmed, so "/submit?a=1 " yields "a=1".
        int queryIdx = request.indexOf('?');
        if (queryIdx > -1) {
            return request.substring(queryIdx + 1).trim();
        }

        return HTTP_REQUEST_UNKNOWN;
    }

    /**
     * @return the logger.
     * 
     * @throws UnsetEntityException
     *             if the logger has not been set.
     */
    public Logger getLogger() {
        if (logger == null) {
            throw new UnsetEntityException("logger");
        }
        return logger;
    }

    /**
     * @return the services manager.
     * 
     */
    public ServicesManager getServicesManager() {
        // Unlike the setter, this getter reports an unset manager lazily, when the first data map
        // submission needs it.
        if (this.servicesManager == null) {
            throw new UnsetEntityException("servicesManager");
        }

        return servicesManager;
    }

    private ServiceProxy getTargetedService(String agent_client_id) throws ServiceNotFoundException,
            MultipleServicesInDomainException {
        // After normalizing, an identifier recognized by ServiceUtils.isId is split into domain
        // and name for the lookup. Any other value is looked up as a single string.
        agent_client_id = (StringUtils.normalize(agent_client_id));
        ServiceProxy proxy = null;
        if (ServiceUtils.isId(agent_client_id)) {
            proxy = this.getServicesManager().getProxy(ServiceUtils.getDomainFromId(agent_client_id),
                                                       ServiceUtils.getNameFromId(agent_client_id));
        } else {
            proxy = this.getServicesManager().getProxy(agent_client_id);
        }
        return (proxy);
    }
}
