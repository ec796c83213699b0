/*
 * Runs SOAP calls against one agent that startAgent launches once for the whole class, and checks
 * each answer as text that starts with the HTTP status code and a space. The agent and its log are
 * shared by all tests. Each test therefore builds a token from System.nanoTime(), so that its
 * assertions match only its own reply or log line. Tests that change the agent's state put it back
 * before they end, so the order in which JUnit runs them does not matter.
 */
package com.telviro.integrationagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.util.NetUtils;

import java.io.StringWriter;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOAP requests to sample|echo: SubmitAPXML runs apia_response, IntegrationServiceRequest(2) the
 * named action; a script that throws, a suspended service and an unknown one get faults, and so
 * does a request without the access password while the agent asks for it.
 */
public class SoapRequestTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void submitAPXMLAnswersWithTheResponseOfTheScript() throws Exception
    {
        String token = "soap" + System.nanoTime();
        String answer = ServiceCalls.submitAPXML("/sample_echo", "<transaction id=\"9\"><header><method>Add</method></header><data>"
                + "<agent_client_id type=\"string\">sample|echo</agent_client_id><message type=\"string\">" + token + "</message></data></transaction>");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("SubmitAPXMLResponse"));
        assertTrue(answer, answer.contains("<method>Response</method>"));
        assertTrue(answer, answer.contains("<message type=\"string\">" + token + "</message>"));
        // The reply names the method of the request, Add, in echo_method.
        assertTrue(answer, answer.contains("<echo_method>Add</echo_method>"));
    }

    @Test
    public void integrationServiceRequestsRunTheNamedActionWithTheirParams() throws Exception
    {
        String token = "isr" + System.nanoTime();
        String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "echo_action", Collections.singletonMap("message", token));
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("IntegrationServiceRequest2Response"));
        // The two string elements must sit on consecutive lines with four spaces of indentation,
        // so any change in how the reply is formatted breaks this match.
        assertTrue(answer, answer.contains("<string>echo</string>\n    <string>" + token + "</string>"));

        // IntegrationServiceRequest takes the params as XML in its body.
        answer = ServiceCalls.soap("/sample_echo", "<IntegrationServiceRequest xmlns=\"" + ServiceCalls.SCHEMA + "\"><actionName>echo_action</actionName>"
                + "<params><entry><string>message</string><string>" + token + "1</string></entry></params></IntegrationServiceRequest>");
        // In this reply the echoed value sits in an element with the ns1 prefix, carrying the
        // token with the suffix 1.
        assertTrue(answer, answer.startsWith("200 ") && answer.contains(">" + token + "1</ns1:string>"));
    }

    @Test
    public void theScriptsOwnApiaFunctionsAreNoActions() throws Exception
    {
        // Takes the log's length before the call, so the search below looks only at text written
        // from this call on.
        int from = RunningAgent.log().length();
        String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "apia_shutdown", Collections.singletonMap("message", "x"));
        assertTrue(answer, answer.startsWith("500 ") && answer.contains("soapenv:Fault") && answer.contains("apia_shutdown"));
        // The call must not run the script's own function, so no log line may show apia_shutdown
        // for sample|echo.
        assertEquals(-1, RunningAgent.log().indexOf("sample|echo apia_shutdown", from));
    }

    @Test
    public void withPasswordAuthenticationOnlyARequestWithThePasswordIsAnswered() throws Exception
    {
        String apxml = "<transaction id=\"9\"><header><method>Add</method></header><data><agent_client_id type=\"string\">sample|echo</agent_client_id>"
                + "<message type=\"string\">auth" + System.nanoTime() + "</message>%s</data></transaction>";
        // The body returns null because withAuthentication takes a lambda that returns a value.
        RunningAgent.withAuthentication(false, () ->
        {
            String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "echo_action", Collections.singletonMap("message", "x"));
            // A request with no password is reported as an incorrect password here on
            // IntegrationServiceRequest2, but as a missing password on SubmitAPXML below.
            assertTrue(answer, answer.startsWith("500 ") && answer.contains("The request specified an incorrect password"));
            answer = ServiceCalls.submitAPXML("/sample_echo", String.format(apxml, ""));
            assertTrue(answer, answer.startsWith("500 ") && answer.contains("The request did not specify a password"));
            // Waits, with a limit of 30, for a log line holding the rejected message and its
            // source, which is the host's non-local address.
            assertNotNull(RunningAgent.awaitLogLine(30, "source /" + NetUtils.getNonLocalIP() + ":", String.format(apxml, "")));
            // The same message with apia_password set to s3cret inside its data is answered
            // normally.
            answer = ServiceCalls.submitAPXML("/sample_echo", String.format(apxml, "<apia_password type=\"string\">s3cret</apia_password>"));
            assertTrue(answer, answer.startsWith("200 ") && answer.contains("SubmitAPXMLResponse"));
            return null;
        });
    }

    @Test
    public void failuresMakeFaults() throws Exception
    {
        String token = "fail" + System.nanoTime();
        String answer = ServiceCalls.integrationServiceRequest2("/sample_echo", "fail", Collections.singletonMap("message", token));
        assertTrue(answer, answer.startsWith("500 ") && answer.contains("soapenv:Fault"));
        // The fault text carries "sample|echo fail: " followed by the token that was sent.
        assertTrue(answer, answer.contains("sample|echo fail: " + token));

        answer = ServiceCalls.submitAPXML("/sample_nosuch", "<transaction><header><method>Add</method></header><data/></transaction>");
        // An unknown service gives a 404, not a 500 fault.
        assertTrue(answer, answer.startsWith("404 ") && answer.contains("No component registered"));

        StringWriter out = new StringWriter();
        // Both suspend and resume are expected to return 0; what they write to out is not checked.
        assertEquals(0, RunningAgent.admin(out).suspend("sample", "echo"));
        try
        {
            answer = ServiceCalls.submitAPXML("/sample_echo", "<transaction><header><method>Add</method></header><data/></transaction>");
            assertTrue(answer, answer.startsWith("500 ") && answer.contains("cannot process the request because it is suspended"));
        }
        finally
        {
            // Resuming in finally keeps sample|echo available to the other tests even when the
            // assertion above fails.
            assertEquals(0, RunningAgent.admin(out).resume("sample", "echo"));
        }
    }

    @Test
    public void aQueuedMessageWhoseScriptThrowsIsTakenAsAFailure() throws Exception
    {
        String token = "queued" + System.nanoTime();
        // The message goes through apclient to sample|custom as queued input, so the immediate
        // reply is OK even though the script throws later.
        String answer = RunningAgent.apclient("localhost", RunningAgent.messageForm("sample|custom", "Add",
                "<message type=\"string\">" + token + "</message>"));
        assertTrue(answer, answer.contains("<subclass>OK</subclass>"));
        // The script's exception shows up only in the log, so the test waits up to 60 for that
        // line.
        assertNotNull(RunningAgent.awaitLogLine(60, "Integration Service (sample, custom) was unable to process a request due to an unexpected exception: "
                + "java.lang.Exception: Error: sample|custom takes no queued input: " + token));
    }
}
