package com.telviro.integrationagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;

import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages whose processing fails in the running agent: retried by the policy their failure
 * picks, then handed to the script's apia_discard (or, for a legacy service, dropped).
 */
public class RetryAndDiscardTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void failingInputIsRetriedThenDiscarded() throws Exception
    {
        String token = "discard-" + System.nanoTime();
        String message = "<message type=\"string\">" + token + "</message>";
        // two failing messages at once, each retried by the policy of its own failure
        RunningAgent.apclient("127.0.0.1", RunningAgent.messageForm("sample|echo", "Add", message
                + "<fail type=\"string\">retry</fail>"));
        RunningAgent.apclient("127.0.0.1", RunningAgent.messageForm("sample|echo", "Add", "<message type=\"string\">"
                + token + "-yes</message><fail type=\"string\">yes</fail>"));
        RunningAgent.apclient("127.0.0.1", RunningAgent.messageForm("sample|legacy", "Fail", message));

        // sample.js asks for three attempts; apia_discard returns the message, which goes on to the server
        assertNotNull(RunningAgent.awaitLogLine(30, "<discarded>3</discarded>", token));
        String retriable = "due to a retriable exception: java.lang.Exception: sample|echo fails on purpose: " + token + ".";
        assertEquals(3, RunningAgent.log().split(Pattern.quote(retriable), -1).length - 1);
        // an unexpected error gets one attempt
        assertNotNull(RunningAgent.awaitLogLine(30, "<discarded>1</discarded>", token + "-yes"));

        // a legacy service has no discard: the message is dropped and the reason logged
        Pattern dropped = Pattern.compile("Integration Service \\(sample, legacy\\) is discarding the following APXML message"
                + " because it could not be processed: .*\\n.*" + token);
        for (long deadline = System.currentTimeMillis() + 30000; !dropped.matcher(RunningAgent.log()).find(); Thread.sleep(250))
        {
            assertTrue("the legacy message was not dropped", System.currentTimeMillis() < deadline);
        }
    }
}
