/*
 * Makes the echo service fail on purpose and reads what the local SMTP server received, through
 * RunningAgent.mails(). One test checks that a single failure yields exactly one alert with the
 * expected subject, sender and reason. The other stops the mail server, waits until the mailer
 * logs a new retry, starts the server again in a finally block, and expects the alert on the next
 * attempt. A nanoTime token ties each mail to its own submission.
 */
package com.telviro.integrationagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alert mails of the running agent's health monitor, as the local SMTP server gets them.
 */
public class HealthMonitorMailTest
{
    /**
     * The exact log text of a failed send; the retry test counts its occurrences to detect a new
     * one.
     */
    private static final String RETRY = "An attempt will be made in 30 seconds to resend the message.";

    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    /**
     * Submits a message to sample|echo whose apia_input throws.
     */
    private static void submitFailure(String token) throws Exception
    {
        RunningAgent.apclient("127.0.0.1", RunningAgent.messageForm("sample|echo", "Add",
                "<message type=\"string\">" + token + "</message><fail type=\"string\">yes</fail>"));
    }

    /**
     * The mails that name <code>token</code>, once there is one or <code>seconds</code> have passed.
     */
    private static List<String> mailsWith(String token, int seconds) throws Exception
    {
        List<String> mails = new ArrayList<String>();
        for (long deadline = System.currentTimeMillis() + seconds * 1000L;; Thread.sleep(250))
        {
            // The server's listing is split at each {"uid" key, so each piece holds one mail and
            // is matched on its own.
            for (String mail : RunningAgent.mails().split("\\{\"uid\""))
            {
                if (mail.contains(token))
                {
                    mails.add(mail);
                }
            }
            // Returns on the first poll that finds a match, or an empty list once the deadline has
            // passed.
            if (!mails.isEmpty() || System.currentTimeMillis() > deadline)
            {
                return mails;
            }
        }
    }

    @Test
    public void failingServiceSendsOneAlertMail() throws Exception
    {
        String token = "alert-" + System.nanoTime();
        submitFailure(token);
        // the alert is sent before the message goes on to its discard
        assertNotNull(RunningAgent.awaitLogLine(30, "discards after 1 attempt(s)", token));
        List<String> mails = mailsWith(token, 10);
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail, mail.contains("\"subject\":\"Integration Agent: SERVICE REQUEST FAILURE: Integration Service (sample,echo)\""));
        assertTrue(mail, mail.contains("From: agent@localhost"));
        assertTrue(mail, mail.contains("The reason given was: Error: sample|echo fails on purpose: " + token));
    }

    @Test
    public void mailerRetriesWhileTheSmtpServerIsDown() throws Exception
    {
        String token = "retry-" + System.nanoTime();
        // With limit -1, split keeps trailing empty pieces, so the length is always occurrences
        // plus one, even when the log ends with the text; the loop below waits only for that
        // length to change.
        int retries = RunningAgent.log().split(RETRY, -1).length;
        RunningAgent.stopMail();
        try
        {
            submitFailure(token);
            for (long deadline = System.currentTimeMillis() + 30000; RunningAgent.log().split(RETRY, -1).length == retries;)
            {
                assertTrue("no retry was logged", System.currentTimeMillis() < deadline);
                Thread.sleep(250);
            }
        }
        finally
        {
            RunningAgent.startMail();
        }
        // the next attempt, 30 seconds after the failed one, finds the server
        assertEquals(1, mailsWith(token, 45).size());
    }
}
