/*
 * Posts form-encoded submissions to the running agent's client gateway and checks the XML replies
 * and the agent log. The tests cover a message submission and a data-map submission that must
 * reach the echo service, forms that break the submission rules, and refusals by address and by
 * password once authentication is on. Tokens built from System.nanoTime() keep log lines from
 * earlier runs against the same agent from matching.
 */
package com.telviro.integrationagent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.telviro.integrationagent.util.NetUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * APClient submissions to the running agent's gateway, as curl posts them.
 */
public class APClientGatewayTest
{
    /**
     * Marks a successful reply; error replies carry ERROR in the same element.
     */
    private static final String OK = "<subclass>OK</subclass>";

    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    private static String message(String data) throws Exception
    {
        // Wraps the data elements in a form for the echo service's Add method; the first test
        // expects such a submission to be answered under transaction id 5.
        return RunningAgent.messageForm("sample|echo", "Add", data);
    }

    @Test
    public void acceptedSubmissionsReachTheService() throws Exception
    {
        String token = "apclient-" + System.nanoTime();
        String reply = RunningAgent.apclient("127.0.0.1", message("<message type=\"string\">" + token + "-m</message>"));
        assertTrue(reply, reply.contains("<transaction id=\"5\">") && reply.contains(OK));
        // The service id's pipe is sent percent-encoded as %7C; the first mapdata names the
        // service, the second carries the data, and transactionid sets the id the reply echoes.
        reply = RunningAgent.apclient("127.0.0.1", "mapdata=sample%7Cecho&mapdata=" + token + "-d&transactionid=9");
        assertTrue(reply, reply.contains("<transaction id=\"9\">") && reply.contains(OK));

        // apia_input copies the message token, which the data map fills from the second mapdata
        assertNotNull(RunningAgent.awaitLogLine(30, "<echo>" + token + "-m</echo>"));
        assertNotNull(RunningAgent.awaitLogLine(30, "<echo>" + token + "-d</echo>"));
    }

    @Test
    public void submissionRulesAnswerErrors() throws Exception
    {
        String[][] cases = {
            { "message=x&mapdata=sample%7Cecho", "INVALID_SUBMISSION", "only one submission method" },
            { "mapdata=sample%7Cecho&foo=1", "INVALID_SUBMISSION", "The payload key foo is unrecognized" },
            { "", "INVALID_SUBMISSION", "does not define a submission method" },
            { message("").replace("sample%7Cecho", "sample%7Cnone"), "INVALID_MESSAGE", "could not be found" },
        };
        // Each case holds the form, the expected error code and a fragment of the expected text.
        for (String[] c : cases)
        {
            String reply = RunningAgent.apclient("127.0.0.1", c[0]);
            assertTrue(reply, reply.contains("<subclass>ERROR</subclass>") && reply.contains("<errorcode>" + c[1] + "</errorcode>")
                    && reply.contains(c[2]));
        }
    }

    @Test
    public void authenticationRefusesOtherAddressesAndWrongPasswords() throws Exception
    {
        // The test is skipped rather than failed when no interface is up with a non-loopback IPv4
        // address, because the refusal by address cannot be tried then.
        String other = NetUtils.getNonLocalIP();
        assumeNotNull(other);
        // only 127.0.0.1 may submit, with the access password
        RunningAgent.withAuthentication(true, () ->
        {
            String password = "<apia_password type=\"string\">%s</apia_password>";
            String reply = RunningAgent.apclient(other, message(String.format(password, "s3cret")));
            assertTrue(reply, reply.contains("None of the child authenticators accepted the request."));
            reply = RunningAgent.apclient("127.0.0.1", message(String.format(password, "wrong")));
            assertTrue(reply, reply.contains("The request specified an incorrect password"));
            reply = RunningAgent.apclient("127.0.0.1", message(String.format(password, "s3cret")));
            assertTrue(reply, reply.contains(OK));
            return null;
        });
    }
}
