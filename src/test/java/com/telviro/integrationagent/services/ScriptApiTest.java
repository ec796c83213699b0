/*
 * Checks script facilities through the shared running agent. sample|echo's call_service action
 * calls a service back through the agent's service port, and its http_get action fetches a page
 * from a local HTTP server. A third test checks that an unreferenced IntegrationServiceHttpClient
 * is garbage collected. Requests go as IntegrationServiceRequest2 SOAP calls built by
 * ServiceCalls.
 */
package com.telviro.integrationagent.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.script.api.IntegrationServiceHttpClient;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A script calls another service through an IntegrationServiceRequest, and an HTTP server through
 * an IntegrationServiceHttpClient.
 */
public class ScriptApiTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void aServiceCallsAServiceThroughTheAgentsServicePort() throws Exception
    {
        String token = "loop" + System.nanoTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("domain", "sample");
        params.put("name", "echo");
        params.put("action", "echo_action");
        params.put("message", token);
        String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "call_service", params);
        // The called action and message come back as two consecutive string elements.
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("<string>echo</string>\n    <string>" + token + "</string>"));
        String log = RunningAgent.log();
        // The logged URL shows the nested call was sent to the agent's own service-port address.
        assertTrue(log, log.contains("Submitting request to URL " + ServiceCalls.url("/sample_echo")));
    }

    @Test
    public void aServiceGetsTheBodyOfAnHttpServer() throws Exception
    {
        // The agent.ports property (18000 when unset) plus 90, for example 18090.
        int port = Integer.getInteger("agent.ports", 18000) + 90;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The second line lets the check see that a multi-line body comes back whole.
            byte[] body = ("got " + exchange.getRequestURI() + "\nin two lines").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String path = "/page" + System.nanoTime();
            String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "http_get",
                    java.util.Collections.singletonMap("url", "http://127.0.0.1:" + port + path));
            assertTrue(answer, answer.startsWith("200 ") && answer.contains("<string>got " + path + "\nin two lines</string>"));
        }
        finally
        {
            // stop(0) frees the port at once, even when the assertion failed.
            server.stop(0);
        }
    }

    /**
     * The pool cleaner thread of a client does not keep it, so that a client that is no longer used
     * goes with its pool.
     */
    @Test
    public void anHttpClientNoLongerUsedIsCollected() throws Exception
    {
        // Only the weak reference holds the new client, so it becomes collectable unless something
        // else keeps it.
        WeakReference<IntegrationServiceHttpClient> client = new WeakReference<IntegrationServiceHttpClient>(
                new IntegrationServiceHttpClient());
        // Up to 50 collections with 100 ms pauses, about five seconds.
        for (int i = 0; i < 50 && client.get() != null; i++)
        {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(client.get());
    }
}
