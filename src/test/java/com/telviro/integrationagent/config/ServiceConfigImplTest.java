/*
 * Tests configuration parsing without a running agent: parse reads
 * src/test/resources/conf/IAConfig.xml, and the tests check service validity, script errors,
 * schema refusal of unknown elements and a failing encrypted constant. sendInput connects a
 * service's GenericService implementation to fakes built by fake, a JDK dynamic proxy. The fakes
 * are a ServiceAPI that gives only a logger, a ServiceProxy that records what sendToAP receives,
 * and a Mule event context whose message payload is an ActiveMQ object message holding an APXML.
 * It then calls onCall and returns the single message that the service sent. Paths are relative,
 * so the tests must run from the project folder.
 */
package com.telviro.integrationagent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telviro.integrationagent.GenericService;
import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;
import com.telviro.integrationagent.config.xml.ServiceConfigFileImpl;
import com.telviro.integrationagent.exceptions.AgentRuntimeException;
import com.telviro.integrationagent.exceptions.ScriptCreationException;
import com.telviro.integrationagent.exceptions.ScriptFunctionException;
import com.telviro.integrationagent.script.Script;
import com.telviro.integrationagent.script.api.ServiceAPI;
import com.telviro.integrationagent.services.RuntimeState;
import com.telviro.integrationagent.services.ServiceProxy;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.MessageId;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.umo.UMOEventContext;
import org.mule.umo.UMOMessage;

/**
 * Parses the test IAConfig, which lists the services shipped in integrationservices/ and one
 * whose script is missing, and runs the shipped services' input through GenericService. Run from
 * the project folder, the files are checked against the schemas of lib/schemas/.
 */
public class ServiceConfigImplTest
{
    /**
     * A new folder for each test, holding the constant file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passes the file's folder and URI along with the parsed file; the reader is closed in finally
     * whether construction succeeds or throws.
     */
    private static IAConfig parse() throws Exception
    {
        File file = new File("src/test/resources/conf/IAConfig.xml").getAbsoluteFile();
        Reader in = new FileReader(file);
        try
        {
            return new IAConfigImpl(new IAConfigFileImpl(in), file.getParentFile(), file.toURI());
        }
        finally
        {
            in.close();
        }
    }

    @Test
    public void shippedServicesRunTheirScriptsOnInput() throws Exception
    {
        IAConfig config = parse();

        // JavaScript service: apia_input echoes the message token
        APXMLMessage sent = sendInput(config.getServiceConfig("sample", "echo"));
        // The value "hello <&>" checks that XML special characters come through the token
        // unchanged.
        assertEquals("Add", sent.getMethod());
        assertEquals("hello <&>", sent.getValue("echo"));

        // legacy service: the BeanShell input-action of javaclient.xml answers with a Send
        sent = sendInput(config.getServiceConfig("sample", "legacy"));
        // The legacy service answers the received Add with Send, carrying the same echo value.
        assertEquals("Send", sent.getMethod());
        assertEquals("hello <&>", sent.getValue("echo"));
    }

    @Test
    public void missingScriptGivesInvalidServiceNotFailure() throws Exception
    {
        // The config of broken names a script file that does not exist.
        ServiceConfig config = parse().getServiceConfig("sample", "broken");

        // Parsing still succeeds: the service is only marked invalid and keeps its initial state
        // ACTIVE.
        assertFalse(config.isValid());
        assertEquals(RuntimeState.ACTIVE, config.getInitialState());
        try
        {
            // The missing script shows up only when the script is asked for, as
            // ScriptCreationException.
            config.getScript();
            fail();
        }
        catch(ScriptCreationException expected)
        {
        }
    }

    /**
     * A global variable set to null is null to the script.
     */
    @Test
    public void aGlobalVarSetToNullIsNullInTheScript() throws Exception
    {
        Script script = parse().getServiceConfig("sample", "echo").getScript();
        // The call must fail with a ScriptFunctionException that mentions "of null", which shows
        // that the script saw null rather than some other value.
        script.setGlobalVar(ServiceAPI.NAME, null);
        try
        {
            // new Object[] { null } passes one null argument, not a null array.
            script.callFunction("agent_id", new Object[] { null });
            fail();
        }
        catch(ScriptFunctionException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("of null"));
        }
    }

    /**
     * Unchecked, the parsers would pass over the unknown element.
     */
    @Test
    public void schemasRefuseAnUnknownElement() throws Exception
    {
        // Inserts an unknown colour element before id in the agent config and before name in the
        // service config.
        String agent = RunningAgent.read(new File("src/test/resources/conf/IAConfig.xml")).replace("<id>", "<colour>red</colour><id>");
        String service = RunningAgent.read(new File("integrationservices/sample/sample.xml")).replace("<name>", "<colour>red</colour><name>");
        try
        {
            new IAConfigFileImpl(new StringReader(agent));
            fail("IAConfig accepted");
        }
        catch(DocumentException expected)
        {
            // Each parser must throw DocumentException naming the element 'colour'.
            assertTrue(expected.getMessage(), expected.getMessage().contains("'colour'"));
        }
        try
        {
            new ServiceConfigFileImpl(new StringReader(service));
            fail("service config accepted");
        }
        catch(DocumentException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("'colour'"));
        }
    }

    /**
     * A service whose encrypted constant cannot be decrypted is not run with a wrong value.
     */
    @Test
    public void encryptedConstantThatFailsToDecryptFailsTheServiceConfiguration() throws Exception
    {
        File constant = folder.newFile("constant");
        // The file holds plain text, which cannot be decrypted.
        Files.write(constant.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        // Appends a constants block, whose encrypted-constant points at that file, just before the
        // closing integration-service tag.
        String service = RunningAgent.read(new File("integrationservices/sample/sample.xml")).replace("</integration-service>",
            "<constants><encrypted-constant name=\"key\"><file>" + constant.getPath() + "</file></encrypted-constant></constants>"
            + "</integration-service>");
        try
        {
            new ServiceConfigFileImpl(new StringReader(service));
            fail("service config accepted");
        }
        catch(AgentRuntimeException expected)
        {
            // The failure comes at parse time, as an AgentRuntimeException that names the file's
            // path.
            assertTrue(expected.getMessage(), expected.getMessage().contains(constant.getPath()));
        }
    }

    /**
     * Delivers an APClient APXML to the service's implementation as the inbound queue does, and
     * returns what it sends to the server.
     */
    private static APXMLMessage sendInput(ServiceConfig config) throws Exception
    {
        // Precondition: the service config is valid, or it has no script to run.
        assertTrue(config.isValid());
        final List<Object> sent = new ArrayList<Object>();
        final Logger logger = Logger.getLogger(config.getId());

        // The script's ServiceAPI global answers only getLogger; every other method returns null.
        config.getScript().setGlobalVar(ServiceAPI.NAME, fake(ServiceAPI.class, "getLogger", logger, null));
        // The cast means this helper works only for services implemented by GenericService.
        GenericService service = (GenericService)config.getImplementation();
        service.setConfig(config);
        service.setLogger(logger);
        // The first argument of sendToAP is recorded in sent instead of reaching a server.
        service.setProxy(fake(ServiceProxy.class, "sendToAP", null, sent));

        APXMLMessage apxml = new APXMLMessageImpl();
        apxml.setMethod("Add");
        // The APClient prefix in apia_source marks the message as coming from APClient.
        apxml.setToken(APXMLMessage.APIA_SOURCE, APXMLMessage.APIA_SOURCE_APCLIENT_PREFIX + "test", APXMLToken.Type.STRING);
        apxml.setToken("message", "hello <&>", APXMLToken.Type.STRING);
        // The APXML goes in as the object of an ActiveMQ object message with a message ID set, the
        // form the service takes from the inbound queue.
        ActiveMQObjectMessage jms = new ActiveMQObjectMessage();
        jms.setObject(apxml);
        jms.setMessageId(new MessageId("ID:test-1:1:1:1"));

        // getPayload returns the JMS message, and the event context's getMessage returns this
        // message.
        UMOMessage message = fake(UMOMessage.class, "getPayload", jms, null);
        service.onCall(fake(UMOEventContext.class, "getMessage", message, null));

        // Exactly one message must have been sent for the one input.
        assertEquals(1, sent.size());
        return (APXMLMessage)sent.get(0);
    }

    /**
     * An object of the given interface whose method <code>name</code> returns
     * <code>result</code>, recording its first argument in <code>sent</code> if that is given;
     * every other method returns null.
     */
    private static <T> T fake(Class<T> type, final String name, final Object result, final List<Object> sent)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                // Matching is by name only, so all overloads of name return result.
                if(!method.getName().equals(name))
                    return null;
                // When sent is given, the named method is expected to take at least one argument.
                if(sent != null)
                    sent.add(args[0]);
                return result;
            }));
    }
}
