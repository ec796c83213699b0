/*
 * Checks the running agent's heartbeats through the per-agent record files that the central server
 * writes under agents/, and through the agent log. The tests wait for service states after suspend
 * and resume, force the original request form and expect the fallback, register another agent
 * whose service is a local HTTP server, and stop the primary server to see the agent fail over and
 * return. Waits poll through RunningAgent.await with limits in seconds.
 */
package com.telviro.integrationagent;

import static com.telviro.integrationagent.RunningAgent.CENTRAL;
import static com.telviro.integrationagent.RunningAgent.SECONDARY;
import static com.telviro.integrationagent.RunningAgent.await;
import static com.telviro.integrationagent.RunningAgent.log;
import static com.telviro.integrationagent.RunningAgent.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.security.EncryptionUtils;
import com.telviro.integrationagent.xml.IntegrationServiceRequest2WebServiceStub;
import com.telviro.integrationagent.xml.IntegrationServiceRequest2WebServiceStub.IntegrationServiceRequest2;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running agent's heartbeat at the central-server stand-ins: its registration, the original
 * form when the enhanced one faults, the global services from the answer, and the failover.
 */
public class HeartbeatTest
{
    /**
     * This agent's record, in which each service appears as domain|name|state|url.
     */
    private static final File RECORD = new File(CENTRAL, "agents/ia-local.txt");

    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void registersItsServicesWithTheirStates() throws Exception
    {
        awaitRecord("service=sample|legacy|ACTIVE|");
        StringWriter out = new StringWriter();
        // Admin commands return 0 on success; resume sits in finally so a failed wait does not
        // leave echo suspended for the other tests.
        assertEquals(0, RunningAgent.admin(out).suspend("sample", "echo"));
        try
        {
            awaitRecord("service=sample|echo|SUSPENDED|");
        }
        finally
        {
            assertEquals(0, RunningAgent.admin(out).resume("sample", "echo"));
        }
        awaitRecord("service=sample|echo|ACTIVE|");
    }

    @Test
    public void fallsBackToTheOriginalFormWhenTheEnhancedOneFaults() throws Exception
    {
        // Makes the first central server fault the enhanced request, so the record's last
        // registration line names the original call until the flag is cleared.
        RunningAgent.central(0).setOriginalOnly(true);
        try
        {
            awaitRecord("# Last RegisterIntegrationAgent ");
        }
        finally
        {
            RunningAgent.central(0).setOriginalOnly(false);
        }
        // The fallback warning names the central port, and once the flag is cleared the record
        // must show the enhanced call again.
        assertTrue(log().contains("127.0.0.1:" + RunningAgent.CENTRAL_PORT + " is unavailable or completely rejected the enhanced heartbeat request."));
        awaitRecord("# Last RegisterConfigureIntegrationAgent ");
    }

    /**
     * A registration the stand-in holds for another agent, whose sample|echo is a small server
     * here, is reached by the script's IntegrationServiceRequest with that agent's id.
     */
    @Test
    public void servicesOfAnotherAgentReachTheScriptsThroughTheGlobalPool() throws Exception
    {
        StringBuilder request = new StringBuilder();
        // Port 0 lets the system pick a free loopback port, which is read back with
        // getAddress().getPort() when the registration is written.
        HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/", exchange -> {
            // The request body is kept so the assertions can check which agent id and password the
            // agent sent to the peer.
            request.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = ("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><IntegrationServiceRequest2Response"
                    + " xmlns=\"http://www.telviro.com/webservices/schema\"><result>&lt;string&gt;peer&lt;/string&gt;</result>"
                    + "</IntegrationServiceRequest2Response></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        peer.start();
        File registration = new File(CENTRAL, "agents/peer-agent.txt");
        try
        {
            Files.write(registration.toPath(), ("agentId=peer-agent\nagentPassword=" + EncryptionUtils.encrypt("peer-secret")
                    + "\nservice=sample|echo|ACTIVE|http://127.0.0.1:" + peer.getAddress().getPort() + "/sample_echo\n").getBytes(StandardCharsets.UTF_8));
            // Waiting for two heartbeats from now makes sure at least one full round started after
            // the registration file was written.
            awaitHeartbeats(2);

            // Takes the URL of this agent's own sample|echo from its record, whatever its state,
            // so that service can be called directly.
            Matcher url = Pattern.compile("service=sample\\|echo\\|\\w+\\|(\\S+)").matcher(read(RECORD));
            assertTrue(url.find());
            IntegrationServiceRequest2 call = new IntegrationServiceRequest2();
            call.setActionName("call_agent");
            // The one-entry map names peer-agent, the id in the registration file; the peer must
            // then receive agent_id and the password in plain text, though the file holds it
            // encrypted.
            call.setParams("<map><entry><string>agent</string><string>peer-agent</string></entry></map>");
            call.setApia_password("");
            String result = new IntegrationServiceRequest2WebServiceStub(url.group(1)).IntegrationServiceRequest2(call).getResult();

            assertEquals("<string>peer</string>", result);
            assertTrue(request.toString(), request.toString().contains(">agent_id</"));
            assertTrue(request.toString(), request.toString().contains(">peer-secret</"));
        }
        finally
        {
            registration.delete();
            peer.stop(0);
        }
    }

    @Test
    public void failsOverToTheSecondaryServerAndComesBackAfterTheRecoveryInterval() throws Exception
    {
        File secondaryRecord = new File(SECONDARY, "agents/ia-local.txt");
        // The old secondary record is deleted first, so its reappearance proves a heartbeat
        // reached the secondary during this test.
        secondaryRecord.delete();
        RunningAgent.central(0).stop();
        try
        {
            await("a heartbeat at the secondary stand-in", 60, secondaryRecord::exists);
        }
        finally
        {
            // The primary is restarted in finally, so the other tests find it even when the
            // failover wait times out.
            RunningAgent.startCentral(0);
        }
        int from = log().length();
        await("the heartbeat back at the primary stand-in", 60, () -> log().indexOf("Successfully sent a heartbeat to primary", from) >= 0);
        assertTrue(log().substring(from).contains("The heartbeat recovery interval of 20 seconds has passed."));
    }

    private static void awaitRecord(String line) throws Exception
    {
        await("\"" + line + "\" in " + RECORD, 30, () -> read(RECORD).contains(line));
    }

    /**
     * Waits for <code>count</code> heartbeats from now.
     */
    private static void awaitHeartbeats(int count) throws Exception
    {
        int from = log().length();
        // With limit -1, the split gives occurrences plus one pieces, so more than count pieces
        // means at least count heartbeats were logged after from.
        await(count + " heartbeats", 30, () -> log().substring(from).split("Successfully sent a heartbeat to ", -1).length > count);
    }
}
