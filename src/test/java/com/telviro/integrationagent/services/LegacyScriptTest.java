/*
 * Drives sample|legacy in the shared running agent through SubmitAPXML requests and an APClient
 * form. It checks the answers and, where the result shows only in the log, waits for a log line
 * carrying the run's token.
 */
package com.telviro.integrationagent.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * sample|legacy runs the BeanShell input-action of an APClient message and the response-action
 * of a SubmitAPXML.
 */
public class LegacyScriptTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void theActionScriptsRunOnTheServicesRequests() throws Exception
    {
        // System.nanoTime makes the token unique, so log lines from earlier requests cannot
        // satisfy the checks.
        String token = "legacy" + System.nanoTime();
        String answer = ServiceCalls.submitAPXML("/sample_legacy", "<transaction id=\"4\"><header><method>Query</method></header><data>"
                + "<agent_client_id type=\"string\">sample|legacy</agent_client_id><message type=\"string\">" + token + "</message></data></transaction>");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("<method>QueryResponse</method>"));
        assertTrue(answer, answer.contains("<echo type=\"string\">" + token + "</echo>"));

        // the response action of a Response answers with no message
        answer = ServiceCalls.submitAPXML("/sample_legacy", "<transaction id=\"6\"><header><method>Response</method></header><data>"
                + "<agent_client_id type=\"string\">sample|legacy</agent_client_id><message type=\"string\">" + token + "r</message></data></transaction>");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("SubmitAPXMLResponse"));
        // The Response's message, marked by the 'r' suffix, is looked for in the log, not in the
        // answer.
        assertNotNull(RunningAgent.awaitLogLine(30, "<method>Response</method>", token + "r</message>"));

        // %7C is the URL encoding of the '|' in sample|legacy; the 'a' suffix keeps this message's
        // log line apart from the two above.
        answer = RunningAgent.apclient("localhost", "mapdata=sample%7Clegacy&mapdata=" + token + "a&transactionid=5");
        assertTrue(answer, answer.contains("<subclass>OK</subclass>"));
        assertNotNull(RunningAgent.awaitLogLine(60, "sample|legacy input: " + token + "a"));
    }
}
