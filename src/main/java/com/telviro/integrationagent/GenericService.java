/*
 * Routes work arriving through Mule to functions of the service's configured script, or to legacy
 * action scripts when the config is legacy. Inbound JMS object messages carry either an APXML
 * message or HTTP request properties, and their results go back through the proxy to the AP or as
 * the HTTP reply. Three SOAP operations, custom Axis methods and lifecycle events also end in
 * named script functions. Each failed queued message is recorded in a static map shared by all
 * instances, and discard later hands that record to apia_discard. setConfig, setProxy and
 * setLogger must run before any other call, because the private getters throw UnsetEntityException
 * while a field is unset.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.ClassLoaderCreationException;
import com.telviro.integrationagent.exceptions.DiscardProcessingException;
import com.telviro.integrationagent.exceptions.DiscardProcessingNotImplementedException;
import com.telviro.integrationagent.exceptions.LegacyScriptExecutionException;
import com.telviro.integrationagent.exceptions.MalformedRequestException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ScriptCreationException;
import com.telviro.integrationagent.exceptions.ScriptFunctionException;
import com.telviro.integrationagent.exceptions.ScriptFunctionNotFoundException;
import com.telviro.integrationagent.exceptions.SerializationException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.legacy.scripts.ActionScript;
import com.telviro.integrationagent.services.ConfigAware;
import com.telviro.integrationagent.services.DiscardAware;
import com.telviro.integrationagent.services.LifeCycleAware;
import com.telviro.integrationagent.services.ProxyAware;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.util.DOMHelper;
import com.telviro.integrationagent.util.ExceptionUtils;
import com.telviro.integrationagent.util.FileUtils;
import com.telviro.integrationagent.util.TimedConcurrentHashMap;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.MessageId;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.mule.providers.http.HttpResponse;
import org.mule.providers.soap.axis.AxisInitialisable;
import org.mule.umo.UMOEventContext;
import org.mule.umo.lifecycle.Callable;
import org.mule.umo.lifecycle.InitialisationException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GenericService implements Callable,   ProxyAware, ConfigAware,  LifeCycleAware, DiscardAware, 
                                       GenericServiceWS, AxisInitialisable
{
    /**
     * Together with the unit below, this gives the static discard map a span of one hour.
     */
    private static final long DISCARD_EXCEPTION_MAP_EXPIRATION = 1;
    private static final TimeUnit DISCARD_EXCEPTION_MAP_EXPIRATION_UNITS = TimeUnit.HOURS;

    /**
     * These are the script functions the agent calls itself; parseActionName rejects any request
     * action name starting with "apia_", so SOAP callers cannot reach them.
     */
    private static final String IAS_JS_FUNC      = "apia_input";
    private static final String RAS_JS_FUNC      = "apia_response";
    private static final String DISCARD_JS_FUNC  = "apia_discard";
    private static final String STARTUP_JS_FUNC  = "apia_startup";
    private static final String SHUTDOWN_JS_FUNC = "apia_shutdown";
    private static final String SUSPEND_JS_FUNC  = "apia_suspend";
    private static final String RESUME_JS_FUNC   = "apia_resume";
    private static final String INTERRUPT_JS_FUNC = "apia_interrupt";
    private static final String HTTP_JS_FUNC     = "apia_http";
    private static final String WS_INIT_JS_FUNC  = "apia_webservice_init";
   
    /**
     * These are local names of SOAP body elements, looked up in any namespace.
     */
    private static final String ACTION_NAME = "actionName";
    private static final String PARAMS      = "params";
    private static final String APXML       = "apxml";
    
    /**
     * Set once through the setters and read only through the getters at the end of the class.
     */
    private ServiceConfig config;
    private ServiceProxy  proxy;
    private Logger        logger;
    
    /**
     * Selects what handleDiscardException does with a message id.
     */
    private static enum DiscardAction
    {
        ADD,
        GET,
        REMOVE
    }
    
    /**
     * The outer key is the service's "domain_name" string and the inner map holds the last failure
     * per JMS message id. A failed delivery adds an entry, and a success or a discard removes it.
     */
    private static ConcurrentMap<String, ConcurrentMap<MessageId, DiscardExceptionInfo>> discardExceptionMap = new TimedConcurrentHashMap<String, ConcurrentMap<MessageId, DiscardExceptionInfo>>( DISCARD_EXCEPTION_MAP_EXPIRATION, DISCARD_EXCEPTION_MAP_EXPIRATION_UNITS );
    
    /**
     * Holds the last failure of one message: its exception, the attempt number (redelivery counter
     * + 1) and the broker-out time of the first attempt, as passed to apia_discard.
     */
    class DiscardExceptionInfo
    {
        Exception ex;
        int       numAttempts;
        long      firstAttemptTimestamp;

        DiscardExceptionInfo(Exception ex, int numAttempts, long firstAttemptTimeStamp)
        {
            this.ex = ex;
            this.numAttempts = numAttempts;
            this.firstAttemptTimestamp = firstAttemptTimeStamp;
        }
        
        
    }
    
    /**
     * Returns null when no failure is recorded for this id in this service.
     */
    DiscardExceptionInfo getLastException( MessageId messageId )
    {
        return handleDiscardException( DiscardAction.GET, messageId, null );
    }
    
    /**
     * For example, domain "sales" and name "orders" give "sales_orders", so services sharing the
     * static map keep separate entries.
     */
    private String getIntegrationServiceName()
    {
        return getConfig().getDomain() + "_" + getConfig().getName();
    }
    
    /**
     * Creates this service's inner map on first use; putIfAbsent keeps a map that another thread
     * put first, and the map is read again afterwards. ADD returns null.
     */
    private DiscardExceptionInfo handleDiscardException( DiscardAction action, MessageId messageId, DiscardExceptionInfo info )
    {
        if( discardExceptionMap.get( getIntegrationServiceName() ) == null )
        {
            discardExceptionMap.putIfAbsent( getIntegrationServiceName(), new ConcurrentHashMap<MessageId, DiscardExceptionInfo>() );
        }
        
        ConcurrentMap<MessageId, DiscardExceptionInfo> exceptionMap = discardExceptionMap.get( getIntegrationServiceName() );
       
        switch( action )
        {
        case ADD:
            exceptionMap.put( messageId, info );
            break;
            
        case REMOVE:
             exceptionMap.remove( messageId );
             // falls through intentionally
        case GET:
            // After a REMOVE this returns whatever is still stored for the id, which is null
            // unless another thread added an entry in between.
            return( exceptionMap.get( messageId ));
        }        
        // Reached only after ADD.
        return null;
    }
    
    // ProxyAware implementation
    
    public void setProxy(ServiceProxy proxy)
    {
        // Because null is rejected here, an UnsetEntityException from getProxy can only mean this
        // setter was never called.
        if (proxy == null) throw new NullArgumentException("proxy");
        this.proxy = proxy;
    }
    
    // ConfigAware implementation
    
    public void setConfig(ServiceConfig config)
    {
        if (config == null) throw new NullArgumentException("config");
        this.config = config;
    }
    
    /**
     * The logger must be set before callJSFunc or callLegacyScript run, since both of them log.
     */
    public void setLogger(Logger logger)
    {
        if (logger == null) throw new NullArgumentException("logger");
        this.logger = logger;
    }
    
    // private methods
    
    private void processInboundQueue(ActiveMQObjectMessage jmsMessage) throws Exception
    {
        // Dispatches on the payload type. An APXMLMessage goes through doProcessAPXML, and any
        // result is sent to the AP. Properties hold an HTTP request for apia_http, and its result
        // becomes the reply to this message.
        assert jmsMessage != null;
        Object payload = jmsMessage.getObject();
        if (payload instanceof APXMLMessage)
        {
            try
            {
                APXMLMessage outboundApxml = doProcessAPXML((APXMLMessage) payload);
                if (outboundApxml != null)
                {
                    this.getProxy().sendToAP(outboundApxml);
                }
                // Success clears a failure recorded by an earlier delivery, so a later discard
                // does not see a stale exception.
                handleDiscardException( DiscardAction.REMOVE, jmsMessage.getMessageId(), null );
            }
            catch( Exception e )
            {
                // The failure is recorded before rethrowing, so that if the message is later
                // discarded, apia_discard receives this exception.
                addDiscardException( jmsMessage, e );
                throw e;
            }
        }
        else if (payload instanceof Properties)
        {
            try
            {
                // If apia_http returns anything but an HttpResponse, the cast throws; that failure
                // is also recorded and rethrown.
                HttpResponse result = (HttpResponse) processHttpRequest((Properties) payload);
                this.getProxy().sendResponse(jmsMessage, result);
                handleDiscardException( DiscardAction.REMOVE, jmsMessage.getMessageId(), null );
            }
            catch( Exception e )
            {
                addDiscardException( jmsMessage, e );
                throw e;
            }
             
        }
        else
        {
            // Payloads of other types are not recorded as failures.
            throw new IllegalArgumentException(LogMessages.GENERIC_SERVICE_UNRECOGNIZED_JMS_MESSAGE.getLogMessage(payload));
        }
    }
    
    /**
     * Records the failure of this delivery of the message, keeping the time of its first attempt.
     */
    private void addDiscardException( ActiveMQObjectMessage jmsMessage, Exception e )
    {
        // On the first delivery the redelivery counter is 0, giving attempt 1 and the current
        // broker-out time. On the third delivery the counter is 2, giving attempt 3, while the
        // first timestamp is kept from the earlier entry. If that entry is gone, the current
        // broker-out time is used instead.
        DiscardExceptionInfo former = getLastException( jmsMessage.getMessageId() );
        handleDiscardException( DiscardAction.ADD, jmsMessage.getMessageId(), new DiscardExceptionInfo( e, jmsMessage.getRedeliveryCounter() + 1, former != null ? former.firstAttemptTimestamp : jmsMessage.getBrokerOutTime() ) );
    }
    
    private Object processHttpRequest(Properties properties) throws  ScriptFunctionNotFoundException, ScriptFunctionException, ScriptCreationException
    {
        assert properties != null;
        // The script receives the request properties and a new HttpResponse, and
        // processInboundQueue casts whatever it returns to HttpResponse.
        return callJSFunc(HTTP_JS_FUNC, new Object[]{properties, new HttpResponse()});
    }
    
    // GenericServiceWS implementation 
  
    public Document SubmitAPXML(Document body) throws Exception
    {
        // The source token set below starts with neither "apclient: " nor "integration: ", so
        // doProcessAPXML routes the message to apia_response, or to the legacy response action
        // script.
        APXMLMessage apxml = parseAPXML(body);

        // set the source of the APXML message

        apxml.setToken("apia_source", "telviro: SubmitAPXML", APXMLToken.Type.STRING);

        // process the APXML message

        APXMLMessage resultApxml = doProcessAPXML(apxml);

        // set the integration service id on the result APXML message, if there is one

        if (resultApxml != null) resultApxml.setToken("agent_client_id", getProxy().getId(), APXMLToken.Type.STRING);

        // build the SubmitAPXML response

        StringBuilder buf = new StringBuilder();

        // The result goes inside CDATA so its markup stays text, and a null result gives an empty
        // apxml element.
        buf.append("<SubmitAPXMLResponse xmlns=\"");
        buf.append(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace());
        buf.append("\">");
        buf.append("<apxml><![CDATA[");
        buf.append(resultApxml != null ? resultApxml.toString() : "");
        buf.append("]]></apxml>");
        buf.append("</SubmitAPXMLResponse>");

        // return the SubmitAPXML response

        return DOMHelper.stringToDocument(buf.toString());
    }
    
    /**
     * The params element is deserialized from its own markup. The script result, serialized by
     * XStream, is inserted unescaped as child markup of the response element.
     */
    public Document IntegrationServiceRequest(Document body) throws Exception
    {
        String actionName = parseActionName(body);
        Map<?, ?> params = parseISRParams(body);

        String resultXml = doIntegrationServiceRequest(actionName, params);

        // build the IntegrationServiceRequest response

        StringBuilder buf = new StringBuilder();

        buf.append("<IntegrationServiceRequestResponse xmlns=\"");
        buf.append(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace());
        buf.append("\">");
        buf.append(resultXml);
        buf.append("</IntegrationServiceRequestResponse>");

        // return the IntegrationServiceRequest response

        return DOMHelper.stringToDocument(buf.toString());
    }

    /**
     * Unlike IntegrationServiceRequest, this reads the XStream XML from the text content of params
     * and returns the result as CDATA text inside a result element.
     */
    public Document IntegrationServiceRequest2(Document body) throws Exception
    {
        String actionName = parseActionName(body);
        Map<?, ?> params = parseISR2Params(body);

        String resultXml = doIntegrationServiceRequest(actionName, params);

        // build the IntegrationServiceRequest response

        StringBuilder buf = new StringBuilder();

        buf.append("<IntegrationServiceRequest2Response xmlns=\"");
        buf.append(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace());
        buf.append("\">");
        buf.append("<result><![CDATA[");
        buf.append(resultXml);
        buf.append("]]></result>");
        buf.append("</IntegrationServiceRequest2Response>");

        // return the IntegrationServiceRequest response

        return DOMHelper.stringToDocument(buf.toString());
    }

    /**
     * Mule calls this for the Axis service. Only services whose servicePath starts with "/custom"
     * get the class loader handlers, apia_webservice_init and WSDL path resolution.
     */
    public void initialise( SOAPService service ) throws InitialisationException
    {
        // Both Axis endpoints of the service share this SOAPService, which keeps the servicePath set
        // last; without a component name Mule does not hold the request path against that path.
        service.getOptions().remove( "componentName" );
        String servicePath = (String)service.getOption( "servicePath" );
        
        // Other services keep Mule's setup, except for the removed componentName option.
        if( servicePath.startsWith( "/custom" ) == false )
            return;
        else
        {
            // Mule creates the service without a request chain, and Axis offers no setter for it;
            // the service invokes the handlers of its list, where a new chain is put first (in place
            // of the one of a service that Mule reuses, on a reload) and a ContextClassLoaderHandler
            // last.
            try
            {
                // This is the chain put in by an earlier initialise of a reused service, or null
                // the first time.
                Object former = service.getRequestHandler();
                java.lang.reflect.Field requestHandler = org.apache.axis.SimpleTargetedChain.class.getDeclaredField( "requestHandler" );
                requestHandler.setAccessible( true );
                // SOAPService extends SimpleTargetedChain, so reflection replaces that class's
                // private requestHandler field with an empty chain.
                requestHandler.set( service, new SimpleChain() );
                java.lang.reflect.Field handlers = SimpleChain.class.getDeclaredField( "handlers" );
                handlers.setAccessible( true );
                // On first setup a ContextClassLoaderHandler is appended to the end of this list,
                // where it restores the thread's loader after the service runs. On a reload only
                // the old chain is removed and the trailing handler stays.
                @SuppressWarnings("unchecked")
                java.util.List<Object> list = (java.util.List<Object>) handlers.get( service );
                if( former == null )
                    list.add( new ContextClassLoaderHandler() );
                else
                    list.remove( former );
                // Putting the new chain at the front makes its handlers run before the service
                // itself.
                list.add( 0, service.getRequestHandler() );
            }
            catch( Exception e )
            {
                throw new InitialisationException( e, this );
            }
            ( (SimpleChain) service.getRequestHandler() ).addHandler
            (
                new BasicHandler()
                {
                    private static final long serialVersionUID = 4617995928343032953L;

                    // Gives the message context the config's class loader, ahead of the
                    // ContextClassLoaderHandler added next in the same chain.
                    public void invoke(MessageContext msgContext) throws AxisFault
                    {
                        try
                        {
                            msgContext.setClassLoader( getConfig().getClassLoader() );
                        }
                        catch( ClassLoaderCreationException ex )
                        {
                            // A failure to create the config's class loader becomes an AxisFault
                            // for that request.
                            throw AxisFault.makeFault( ex );
                        }
                    }
                }
            
            );
            ( (SimpleChain) service.getRequestHandler() ).addHandler( new ContextClassLoaderHandler() );
            
            try
            {
                // The service's description is made now, while Mule starts the service with its class
                // loader as the thread's context class loader, which loads its interface's classes.
                service.getInitializedServiceDesc( new MessageContext( service.getEngine() ) );
                
                // The script receives the SOAPService and may change it. If the function is
                // missing, the catch below also skips the WSDL path resolution that follows.
                callJSFunc( WS_INIT_JS_FUNC, new Object[]{ service } );
                
                // Translate the wsdlFile relative path into an absolute one.
                
                String wsdlFile = service.getServiceDescription().getWSDLFile();
                
                if( wsdlFile != null )
                {
                    // A relative WSDL path is resolved against the config's base directory and
                    // stored back as an absolute path.
                    wsdlFile = FileUtils.resolve( wsdlFile, getConfig().getBaseDir(), FileUtils.ExistenceType.FILE ).getAbsolutePath();
                    service.getServiceDescription().setWSDLFile( wsdlFile );
                }
            }
            catch( ScriptFunctionNotFoundException e )
            {
                // function was not found, do not error
            }
            catch( Exception e )
            {
                throw new InitialisationException( e, this );
            }
        }
    }
    
    /**
     * Mule makes the service object of each request with the thread's context class loader, which
     * has to be the one the service's description made its class in: this handler sets that one
     * before the service is invoked, and the former one again after it, or after its fault.
     */
    private static class ContextClassLoaderHandler extends BasicHandler
    {
        private static final long serialVersionUID = 2071870474329316471L;

        private static final String FORMER = "formerContextClassLoader";

        /**
         * The same handler class is placed twice around the service: the first call finds no saved
         * loader and switches, while the second finds one and restores it.
         */
        public void invoke(MessageContext msgContext)
        {
            if( msgContext.getProperty( FORMER ) == null )
            {
                msgContext.setProperty( FORMER, Thread.currentThread().getContextClassLoader() );
                // Uses the loader that defined the implementation class of the service's Java
                // description.
                Thread.currentThread().setContextClassLoader( ( (JavaServiceDesc) msgContext.getService().getServiceDescription() ).getImplClass().getClassLoader() );
            }
            else
            {
                onFault( msgContext );
            }
        }

        /**
         * Axis calls onFault on handlers that have already run when a later one fails; this does
         * nothing if the loader was never switched.
         */
        public void onFault(MessageContext msgContext)
        {
            if( msgContext.getProperty( FORMER ) != null )
            {
                Thread.currentThread().setContextClassLoader( (ClassLoader) msgContext.getProperty( FORMER ) );
            }
        }
    }

    // private methods

    private String parseActionName(Document body) throws MalformedRequestException
    {
        // Takes the first actionName element at any depth and in any namespace, trimmed, so "
        // getOrders " becomes "getOrders".
        assert body != null;

        // get the actionName from the SOAP body

        Node actionNameNode = body.getDocumentElement().getElementsByTagNameNS("*", ACTION_NAME).item(0);

        if (actionNameNode == null)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_NO_ACTIONNAME.getLogMessage());
        }

        // make sure actionName is not empty

        String actionName = actionNameNode.getTextContent();

        // A name made only of whitespace is rejected with its own message, separate from a missing
        // element.
        if (actionName == null || actionName.trim().length() == 0)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_EMPTY_ACTIONNAME.getLogMessage());
        }

        // the script's apia_ functions are called by the agent alone

        if (actionName.trim().startsWith("apia_"))
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_RESERVED_ACTIONNAME.getLogMessage(actionName.trim()));
        }

        // return actionName

        return actionName.trim();
    }

    /**
     * The markup of the whole params element is passed to XStream, which maps the params element
     * to Map by alias. Any parse or cast failure becomes a MalformedRequestException.
     */
    @SuppressWarnings("unchecked")
    private Map<?, ?> parseISRParams(Document body) throws MalformedRequestException
    {
        assert body != null;

        // get the params from the SOAP body

        Node paramsNode = body.getDocumentElement().getElementsByTagNameNS("*", PARAMS).item(0);

        if (paramsNode == null)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_NO_PARAMS.getLogMessage());
        }

        // deserialize params from XML

        try
        {
            return (Map<?, ?>) getRequestXStream().fromXML(DOMHelper.nodeToString(paramsNode));
        }
        catch (Exception ex)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_MALFORMED_PARAMS.getLogMessage(), ex);
        }
    }

    /**
     * Here the text inside params is itself the XStream XML, escaped or in CDATA, rather than
     * child elements.
     */
    @SuppressWarnings("unchecked")
    private Map<?, ?> parseISR2Params(Document body) throws MalformedRequestException
    {
        assert body != null;

        // get the params from the SOAP body

        Node paramsNode = body.getDocumentElement().getElementsByTagNameNS("*", PARAMS).item(0);

        if (paramsNode == null)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_NO_PARAMS.getLogMessage());
        }

        // deserialize params from XML

        try
        {
            return (Map<?, ?>) getRequestXStream().fromXML(paramsNode.getTextContent());
        }
        catch (Exception ex)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_MALFORMED_PARAMS.getLogMessage(), ex);
        }
    }

    /**
     * Uses the text of the first apxml element; a parse failure is reported with only its message.
     */
    private APXMLMessage parseAPXML(Document body) throws MalformedRequestException
    {
        assert body != null;

        // get the apxml from the SOAP body

        Node apxmlNode = body.getDocumentElement().getElementsByTagNameNS("*", APXML).item(0);

        if (apxmlNode == null)
        {
            throw new MalformedRequestException(LogMessages.GENERIC_SERVICE_NO_APXML.getLogMessage());
        }

        try
        {
            return new APXMLMessageImpl(apxmlNode.getTextContent());
        }
        catch (Exception ex)
        {
            throw new MalformedRequestException(ex.getMessage());
        }
    }

    /**
     * The assertions match what parseActionName returns. The action name is called as a script
     * function with the params map as its single argument, and the result is serialized by
     * XStream.
     */
    private String doIntegrationServiceRequest(String actionName, Map<?, ?> params) throws Exception
    {
        assert actionName != null;
        assert actionName.length() > 0;
        assert actionName.trim().length() == actionName.length();
        assert params != null;

        try
        {
            return serialize(callJSFunc(actionName, new Object[]
            { params }));
        }
        catch (Exception ex)
        {
            // A failure is passed to ExceptionUtils.sanitizeStackTrace before it propagates to the
            // SOAP caller.
            ExceptionUtils.sanitizeStackTrace(ex);
            throw ex;
        }
    }

    /**
     * Both branches return the APXML message to pass on, or null when there is nothing to send.
     */
    private APXMLMessage doProcessAPXML(APXMLMessage apxml) throws Exception
    {
        assert apxml != null;
        assert apxml.hasToken("apia_source");

        if (this.getConfig().isLegacy())
        {
            return processLegacyAPXML(apxml);
        }
        else
        {
            return processModernAPXML(apxml);
        }
    }

    private APXMLMessage processModernAPXML(APXMLMessage apxml) throws Exception
    {
        assert apxml != null;
        assert apxml.hasToken("apia_source");

        Object result = null;

        // Sources from an AP client or an integration count as input for apia_input; any other
        // source, such as SubmitAPXML's, counts as a response.
        if (apxml.getValue("apia_source").startsWith("apclient: ") || apxml.getValue("apia_source").startsWith("integration: "))
        {
            result = this.callJSFunc(IAS_JS_FUNC, new Object[]
            { apxml });
        }
        else
        {
            result = this.callJSFunc(RAS_JS_FUNC, new Object[]
            { apxml });
        }

        // A null result means nothing is sent, while any result other than an APXMLMessage is an
        // error.
        if (result != null && !(result instanceof APXMLMessage))
        {
            throw new RuntimeException(LogMessages.GENERIC_SERVICE_PROCESS_APXML_INVALID_RETURN.getLogMessage(result.getClass()));
        }

        return (APXMLMessage) result;
    }

    private APXMLMessage processLegacyAPXML(APXMLMessage apxml) throws Exception
    {
        assert apxml != null;
        assert apxml.hasToken("apia_source");

        ActionScript script = null;

        // Unlike the modern path, only "apclient: " selects the input script here, so an
        // "integration: " source gets the response script.
        if (apxml.getValue("apia_source").startsWith("apclient: "))
        {
            // Action scripts are looked up by the message's method and subclass.
            script = this.getConfig().getAPJCIntegrationConfig().getInputActionScript(apxml.getMethod(), apxml.getSubclass());
        }
        else
        {
            script = this.getConfig().getAPJCIntegrationConfig().getResponseActionScript(apxml.getMethod(), apxml.getSubclass());
        }

        return callLegacyScript(script, apxml);
    }

    /**
     * Logs the function name before the call and the result's class, or "null", after it;
     * exceptions thrown by the script propagate without being logged here.
     */
    private Object callJSFunc(String funcName, Object[] params) throws ScriptFunctionNotFoundException, ScriptFunctionException, ScriptCreationException
    {
        assert funcName != null;
        assert funcName.length() > 0;
        assert funcName.trim().length() == funcName.length();
        assert params != null;

        this.getLogger().info(LogMessages.GENERIC_SERVICE_JAVASCRIPT_CALL.getLogMessage(funcName));

        Object result = this.getConfig().getScript().callFunction(funcName, params);

        String resultType = result != null ? result.getClass().toString() : "null";
        this.getLogger().info(LogMessages.GENERIC_SERVICE_JAVASCRIPT_SUCCESS.getLogMessage(funcName, resultType));

        return result;
    }

    private APXMLMessage callLegacyScript(ActionScript script, APXMLMessage apxml) throws LegacyScriptExecutionException, DocumentException
    {
        assert script != null;
        assert apxml != null;

        this.getLogger().info(LogMessages.GENERIC_SERVICE_LEGACY_SCRIPT_CALL.getLogMessage(script.getId()));

        // The output carries an optional log message and the response APXML, which may be null.
        ActionScript.Output result = script.run(apxml);

        if (result.getLogMessage() != null) this.getLogger().info(result.getLogMessage());

        String resultType = result.getResponse() != null ? result.getResponse().getClass().toString() : "null";
        this.getLogger().info(LogMessages.GENERIC_SERVICE_LEGACY_SCRIPT_SUCCESS.getLogMessage(script.getId(), resultType));

        return result.getResponse();
    }

    private String serialize(Object result) throws SerializationException
    {
        try
        {
            // A Throwable returned by the script is sanitized and then serialized, so the caller
            // receives it as XML instead of as a failure.
            if (result instanceof Throwable)
            {
                ExceptionUtils.sanitizeStackTrace((Throwable) result);
            }

            return this.getResponseXStream().toXML(result);
        }
        catch (Exception ex)
        {
            // Any serialization failure is wrapped together with the result that caused it.
            throw new SerializationException(result, ex);
        }
    }

    /**
     * A new instance is built for each request. Its default namespace is the web service schema,
     * so params elements in it are read. XStream's default security setup limits which types can
     * be built, and NO_REFERENCES disables reference markup.
     */
    private XStream getRequestXStream()
    {
        QNameMap qNameMap = new QNameMap();
        qNameMap.setDefaultNamespace(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace());

        XStream xstream = new XStream(new StaxDriver(qNameMap));
        XStream.setupDefaultSecurity(xstream);
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.alias(PARAMS, Map.class);

        return xstream;
    }

    private XStream getResponseXStream()
    {
        // Results are written with a plain XStream in its default settings.
        return new XStream();
    }
    
    
    // Callable implementation
    
    public Object onCall(UMOEventContext eventContext) throws Exception
    {
        // A "method" property holding a Method marks a call on a custom web service, whose payload
        // is the argument array. Otherwise the payload must be an ActiveMQ object message from the
        // inbound queue, and it returns no value.
        Object methodOverride = eventContext.getMessage().getProperty("method");

        if (methodOverride instanceof Method)
        {
            return this.handleCustomWebservice((Method) methodOverride, (Object[]) eventContext.getMessage().getPayload());
        }
        else if (eventContext.getMessage().getPayload() instanceof ActiveMQObjectMessage)
        {
            this.processInboundQueue((ActiveMQObjectMessage) eventContext.getMessage().getPayload());
            return null;
        }
        else
        {
            throw new UnsupportedOperationException(LogMessages.GENERIC_SERVICE_UNRECOGNIZED_REQUEST_CONTENT.getLogMessage(eventContext.getMessage()));
        }
    }
    
    // LifeCycleAware implementation
    
    public void startup() throws Exception
    {
        // Each lifecycle event calls its optional apia_ function with no arguments. A missing
        // function is ignored, other failures propagate, and nothing is logged because callJSFunc
        // is bypassed.
        try { this.getConfig().getScript().callFunction(STARTUP_JS_FUNC, new Object[0]); }
        catch (ScriptFunctionNotFoundException e) { }
    }
    
    public void shutdown() throws Exception
    {
        try { this.getConfig().getScript().callFunction(SHUTDOWN_JS_FUNC, new Object[0]); }
        catch (ScriptFunctionNotFoundException e) { }
    }
    
    public void suspend() throws Exception
    {
        try { this.getConfig().getScript().callFunction(SUSPEND_JS_FUNC, new Object[0]); }
        catch (ScriptFunctionNotFoundException e) { }
    }
    
    public void resume() throws Exception
    {
        try { this.getConfig().getScript().callFunction(RESUME_JS_FUNC, new Object[0]); }
        catch (ScriptFunctionNotFoundException e) { }
    }
    
    public void interrupt() throws Exception
    {
        try { this.getConfig().getScript().callFunction(INTERRUPT_JS_FUNC, new Object[0]); }
        catch (ScriptFunctionNotFoundException e) { }
    }
    
    // DiscardAware implementation
    
    public void discard(ActiveMQObjectMessage jmsMessage) throws DiscardProcessingNotImplementedException, DiscardProcessingException
    {
        // The finally block clears the recorded failure whatever the outcome, so the entry does
        // not outlive the message.
        assert jmsMessage != null;

        try
        {
            this.doDiscard(jmsMessage);
        }
        catch (DiscardProcessingNotImplementedException ex)
        {
            // Rethrown unchanged so that the generic catch below does not wrap it.
            throw ex;
        }
        catch (ScriptFunctionNotFoundException ex)
        {
            // A script with no apia_discard function counts as discard not implemented.
            throw new DiscardProcessingNotImplementedException(ex);
        }
        catch (Exception ex)
        {
            throw new DiscardProcessingException(ex);
        }
        finally
        {
            handleDiscardException( DiscardAction.REMOVE, jmsMessage.getMessageId(), null );
        }
    }

    private void doDiscard(ActiveMQObjectMessage jmsMessage) throws DiscardProcessingNotImplementedException, JMSException, ScriptFunctionNotFoundException, ScriptFunctionException, ScriptCreationException, Exception
    {
        Object payload = jmsMessage.getObject();

        // Only the payload types processInboundQueue accepts are allowed; other types fail before
        // any response is sent.
        if (!(payload instanceof APXMLMessage) && !(payload instanceof Properties))
        {
            throw new IllegalArgumentException(LogMessages.GENERIC_SERVICE_UNRECOGNIZED_JMS_MESSAGE.getLogMessage(payload));
        }
        
        // This is the failure recorded by processInboundQueue, if it is still present. Without
        // one, a RuntimeException naming the message id is passed, with attempt 1 and the current
        // broker-out time.
        DiscardExceptionInfo context = handleDiscardException( DiscardAction.GET, jmsMessage.getMessageId(), null );
        
        if( context == null )
        {
            // no exception was recorded for this message
            context = new DiscardExceptionInfo( new RuntimeException( LogMessages.GENERIC_SERVICE_DISCARD_NO_EXCEPTION.getLogMessage( jmsMessage.getMessageId() ) ), 1, jmsMessage.getBrokerOutTime() );
        }

        if (this.getConfig().isLegacy())
        {
            // Legacy configs have no discard handling, and discard rethrows this unchanged.
            throw new DiscardProcessingNotImplementedException(new UnsupportedOperationException());
        }
        else
        {
            Object result = null;
            
            try
            {
                // apia_discard receives the payload, the last exception, the attempt count and the
                // first-attempt time. It may return APXML to forward to the AP, an HttpResponse,
                // or null.
                result = this.callJSFunc(DISCARD_JS_FUNC, new Object[]{ payload, context.ex, context.numAttempts, context.firstAttemptTimestamp });
                
                if (result != null)
                {
                    if (result instanceof APXMLMessage) 
                    {
                        getProxy().sendToAP((APXMLMessage) result);
                    }
                                        
                    else if (!(result instanceof HttpResponse))
                    {
                        throw new RuntimeException(LogMessages.GENERIC_SERVICE_DISCARD_INVALID_RETURN.getLogMessage(result.getClass()));
                    }
                }
            }
            finally
            {
                // If the script throws, result is still null, so a null response is sent. An
                // APXMLMessage or a result of invalid type sends no response.
                if( result == null || result instanceof HttpResponse )
                {
                    // send a response when there is no result or the result is an HTTP response
                    getProxy().sendResponse( jmsMessage, (HttpResponse) result );
                }                
            }

        }
    }
    
    // private methods
    
    private Object handleCustomWebservice(Method method, Object[] args) throws Exception
    {
        // A custom web service method is served by the script function of the same name, which
        // receives the method's arguments; legacy configs cannot serve these methods.
        Object result;

        if (this.getConfig().isLegacy())
        {
            throw new IllegalStateException(LogMessages.GENERIC_SERVICE_LEGACY_CUSTOM_WS.getLogMessage());
        }
        else
        {
            result = this.callJSFunc(method.getName(), args);
        }

        return result;
    }
    
    private ServiceProxy getProxy()
    {        
        // Thrown only when setProxy was never called.
        if (this.proxy == null) throw new UnsetEntityException("proxy");
        return this.proxy;
    }
    
    private ServiceConfig getConfig()
    {        
        if (this.config == null) throw new UnsetEntityException("config");
        return this.config;
    }
    
    private Logger getLogger()
    {        
        if (this.logger == null) throw new UnsetEntityException("logger");
        return this.logger;
    }
}
