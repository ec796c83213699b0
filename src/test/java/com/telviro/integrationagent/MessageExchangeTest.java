/*
 * Checks that APXML messages pass both ways between the shared running agent and the CentralServer
 * processes that RunningAgent starts at its primary and secondary URL, using the folders under
 * CENTRAL: a message written as a file to to-agents should come back as a file in from-agents.
 * Each test builds a token from System.nanoTime(), so that fromAgents can pick out its own message
 * among files left by earlier tests. The second test stops both CentralServers and restarts them
 * in a finally block, because the agent and its servers are shared with the other test classes of
 * the run.
 */
package com.telviro.integrationagent;

import static com.telviro.integrationagent.RunningAgent.CENTRAL;
import static com.telviro.integrationagent.RunningAgent.await;
import static com.telviro.integrationagent.RunningAgent.log;
import static com.telviro.integrationagent.RunningAgent.read;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.apxml.APXMLMessageImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running agent's APXML exchange with the central-server stand-in.
 */
public class MessageExchangeTest
{
    /**
     * RunningAgent.start returns at once when an earlier class has already started the agent, so
     * the full startup happens once per run.
     */
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    /**
     * A message from the server reaches sample|echo's apia_response, whose Response goes back.
     */
    @Test
    public void receivedMessagesReachTheirServiceAndItsReplyIsSubmitted() throws Exception
    {
        // The nanoTime suffix keeps the token unique, so fromAgents cannot match a message written
        // by another test into the same folder.
        String token = "exchange-" + System.nanoTime();
        APXMLMessageImpl apxml = new APXMLMessageImpl();
        apxml.setMethod("SEND");
        apxml.setToken("agent_client_id", "sample|echo");
        apxml.setToken("message", token);
        // The agent is expected to pick up this file from CENTRAL/to-agents as a message from the
        // server.
        Files.write(new File(CENTRAL, "to-agents/" + token + ".xml").toPath(), apxml.toString().getBytes(StandardCharsets.UTF_8));

        // await polls every 250 ms; 120 s leaves room for the fetch, the service run and the
        // submission back.
        await("the reply in from-agents", 120, () -> fromAgents(token) != null);
        String reply = fromAgents(token);
        // The reply must be a Response that reports the received method SEND in echo_method.
        assertTrue(reply, reply.contains("<method>Response</method>"));
        assertTrue(reply, reply.contains("<echo_method>SEND</echo_method>"));
        assertTrue(reply, reply.contains("<apia_source>telviro: </apia_source>"));
    }

    /**
     * With both stand-ins away the heartbeat fails and a message for the server waits in the
     * agent; it goes out once the server is back.
     */
    @Test
    public void messagesQueuedWhileTheServerIsAwayGoOutWhenItIsBack() throws Exception
    {
        String token = "away-" + System.nanoTime();
        // Only log text after this offset counts, so a failed heartbeat logged earlier in the run
        // cannot satisfy the wait below.
        int from = log().length();
        // The config names a secondary URL too, so both servers must go for the heartbeat to fail.
        RunningAgent.central(0).stop();
        RunningAgent.central(1).stop();
        try
        {
            await("a failed heartbeat", 30, () -> log().indexOf("completely rejected the heartbeat.", from) >= 0);
            // sample%7Cecho is sample|echo URL-encoded.
            try (InputStream in = new URL("http://localhost:" + RunningAgent.APCLIENT_PORT + "/agent?mapdata=sample%7Cecho&mapdata=" + token + "&transactionid=1").openStream())
            {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // OK means only that the agent accepted the message; delivery is checked after the
                // restart.
                assertTrue(answer, answer.contains("<subclass>OK</subclass>"));
            }
        }
        finally
        {
            // Done in finally so that a failed assertion still restarts both servers for later
            // tests; startCentral creates new CentralServer objects on the same ports and folders.
            RunningAgent.startCentral(0);
            RunningAgent.startCentral(1);
        }
        await("the message in from-agents", 120, () -> fromAgents(token) != null);
        assertTrue(fromAgents(token), fromAgents(token).contains(">" + token + "</echo>"));
    }

    /**
     * The message that the stand-in stored with <code>token</code> in it, or null.
     */
    private static String fromAgents(String token) throws Exception
    {
        // Returns the first file whose text holds the token; listFiles gives no set order, so the
        // token has to be unique. CENTRAL/from-agents is expected to exist.
        for (File file : new File(CENTRAL, "from-agents").listFiles())
        {
            String apxml = read(file);
            if (apxml.contains(token))
            {
                return apxml;
            }
        }
        return null;
    }
}
