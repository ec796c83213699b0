/*
 * Sends one ad-hoc action request to a remote integration service and returns the reply converted
 * back into Java objects. Callers set the agent, domain, name, timeout, action and tokens through
 * the setters, then call send. send looks up the service in the pool, serializes the token map to
 * XML with the static XStream, submits it through the generated stub, and parses the result XML
 * with the same XStream. That XStream is shared by every instance, and its type permissions are
 * set once in the static initializer.
 */
package com.telviro.integrationagent.script.api;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.services.GlobalService;
import com.telviro.integrationagent.services.GlobalServicePool;
import com.telviro.integrationagent.xml.IntegrationServiceRequest2WebServiceStub;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;

public class IntegrationServiceRequestImpl extends IntegrationAgentObject implements IntegrationServiceRequest {

    /**
     * Keyed by parameter name; setting an existing key replaces its value, and the whole map is
     * serialized as the request params.
     */
    private Map<String, Object> tokens;
    private GlobalServicePool servicePool;
    private String agentId;
    private String action;
    private String domain;
    private String name;
    /**
     * Timeout in seconds; zero or a negative value leaves the stub's own timeout untouched.
     */
    private long timeout;

    /**
     * One instance is used both to write request params and to read responses, so any permission
     * added here also applies to reading results.
     */
    private static XStream xstream;

    static {
        xstream = new XStream();
        // A response holds what the remote service's script action returned, as JavaScript.unwrap
        // gives it: null, strings, numbers, booleans, dates, classes, exceptions, arrays, and
        // collections and maps of these. Only those types are read back.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[] { String.class, Class.class, StackTraceElement.class });
        xstream.allowTypeHierarchy(Number.class);
        xstream.allowTypeHierarchy(Date.class);
        xstream.allowTypeHierarchy(Throwable.class);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Map.Entry.class);
    }

    public IntegrationServiceRequestImpl(GlobalServicePool servicePool) {
        super();
        // A null pool is rejected here, so send can use it without checking.
        if (servicePool == null) {
            throw new NullArgumentException("servicePool");
        }
        setServicePool(servicePool);
        setTokens(new HashMap<String, Object>());
    }

    @Override
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setToken(String key, Object value) {
        getTokens().put(key, value);
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public Object send() throws Exception {

        // Only the log message depends on the agent ID; a null ID is still passed on to the pool
        // lookup unchanged.
        if (getAgentId() == null) {
            getLogger().info(LogMessages.INTEGRATION_SERVICE_REQUEST_ALL_AGENTS_BEGIN.getLogMessage(getDomain(), getName()));
        } else {
            getLogger().info(LogMessages.INTEGRATION_SERVICE_REQUEST_ONE_AGENT_BEGIN.getLogMessage(getDomain(), getName(), getAgentId()));
        }

        try {
            GlobalService service = getServicePool().getService(getAgentId(), getDomain(), getName());
            // A missing service becomes a RuntimeException, which the catch below logs and
            // rethrows.
            if (service == null) {
                throw new RuntimeException(LogMessages.INTEGRATION_SERVICE_REQUEST_NO_SERVICE.getLogMessage(getDomain(), getName()));
            }

            IntegrationServiceRequest2WebServiceStub stub = new IntegrationServiceRequest2WebServiceStub(service.getUrl());

            // For example, setTimeout(30) sets 30 * 1000 = 30000 ms on the stub's options.
            if (getTimeout() > 0) {
                stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(getTimeout() * 1000L);
            }

            IntegrationServiceRequest2WebServiceStub.IntegrationServiceRequest2 request2 = new IntegrationServiceRequest2WebServiceStub.IntegrationServiceRequest2();
            request2.setActionName(getAction());
            // Mask the password while the request is logged
            request2.setApia_password("********");
            request2.setParams(getXstream().toXML(getTokens()));

            // The request is logged while it still holds the placeholder password, so the real
            // password is written only after logging; swapping these steps would put it in the
            // log.
            getLogger().info(
                    LogMessages.INTEGRATION_SERVICE_REQUEST_SUBMIT.getLogMessage(service.getUrl(),
                                                                                 request2.getOMElement(null, OMAbstractFactory.getOMFactory()).toString()));
            request2.setApia_password(service.getPassword());
            IntegrationServiceRequest2WebServiceStub.IntegrationServiceRequest2Response response = stub.IntegrationServiceRequest2(request2);

            String resultXml = response.getResult();
            getLogger().info(LogMessages.INTEGRATION_SERVICE_REQUEST_SUCCESS.getLogMessage(resultXml));
            // Reading fails with an exception for any type outside the static permissions, and
            // that exception passes through the catch below.
            return getXstream().fromXML(resultXml);

        } catch (Exception ex) {
            // The same exception object is rethrown after logging, so callers see its original
            // type.
            getLogger().error(LogMessages.INTEGRATION_SERVICE_REQUEST_FAILURE.getLogMessage(), ex);
            throw ex;
        }
    }
/*
 * Accessors
 */
    private Map<String, Object> getTokens() {
        return tokens;
    }
    private void setTokens(Map<String, Object> tokens) {
        this.tokens = tokens;
    }
    private void setServicePool(GlobalServicePool servicePool) {
        // Runs only when assertions are enabled; the constructor has already rejected null.
        assert servicePool != null;
        this.servicePool = servicePool;
    }
    private GlobalServicePool getServicePool() {
        return servicePool;
    }
    private String getAgentId() {
        return agentId;
    }
    private String getDomain() {
        return domain;
    }
    private String getName() {
        return name;
    }
    private long getTimeout() {
        return timeout;
    }
    private String getAction() {
        return action;
    }
    public static XStream getXstream() {
        return xstream;
    }
}
