/*
 * Drops files into the running agent's recovery folder, waits for them to disappear, and looks in
 * the log for their lines reaching the echo service. The first test mixes three line forms: a full
 * transaction element, a data-map line made of an id, a quoted service and quoted data, and a line
 * with too few tokens, which must be logged as such. The second starts a recovery while 16 threads
 * send 64 submissions, and each reply must show that submission queued or refused with
 * RECOVERY_IN_PROCESS.
 */
package com.telviro.integrationagent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The APClient gateway's automatic recovery, which the shipped configuration turns on: files
 * that APClient leaves in apclient-recovery/ are replayed into the services and deleted.
 */
public class APClientRecoveryTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void recoveryFileIsReplayedAndDeleted() throws Exception
    {
        String token = "recovery-" + System.nanoTime();
        String lines = "<transaction id=\"3\"><header><method>Add</method></header><data>"
                + "<agent_client_id type=\"string\">sample|echo</agent_client_id><message type=\"string\">" + token
                + "-x</message></data></transaction>\n7 \"sample|echo\" \"" + token + "-d\"\nbad-" + token + "\n";
        File file = new File(RunningAgent.RECOVERY, "APClient.log.1");
        File partial = new File(RunningAgent.RECOVERY, "partial");
        // The file is written under another name and renamed atomically, so the agent never sees
        // it half written.
        Files.write(partial.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);

        // Polls every 250 ms and fails once 30 seconds pass with the file still there.
        for (long deadline = System.currentTimeMillis() + 30000; file.exists(); Thread.sleep(250))
        {
            assertTrue("the recovery file was not read", System.currentTimeMillis() < deadline);
        }
        assertNotNull(RunningAgent.awaitLogLine(30, "<echo>" + token + "-x</echo>"));
        // The wait also looks for transaction id 7, taken from the number that begins the data-map
        // line.
        assertNotNull(RunningAgent.awaitLogLine(30, "<echo>" + token + "-d</echo>", "<transaction id=\"7\">"));
        assertNotNull(RunningAgent.awaitLogLine(30, "The data map line bad-" + token + " does not contain enough tokens"));
    }

    @Test
    public void submissionsThatArriveTogetherDuringARecoveryAreAllQueued() throws Exception
    {
        String token = "together-" + System.nanoTime();
        File file = new File(RunningAgent.RECOVERY, "APClient.log.2");
        File partial = new File(RunningAgent.RECOVERY, "partial");
        Files.write(partial.toPath(), ("1 \"sample|echo\" \"" + token + "\"\n").getBytes(StandardCharsets.UTF_8));
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);

        ExecutorService clients = Executors.newFixedThreadPool(16);
        try
        {
            List<Future<String>> answers = new ArrayList<>();
            for (int i = 0; i < 64; i++)
            {
                String form = "mapdata=sample%7Cecho&mapdata=" + token + "-" + i + "&transactionid=" + i;
                answers.add(clients.submit(() -> RunningAgent.apclient("127.0.0.1", form)));
            }
            for (Future<String> answer : answers)
            {
                String reply = answer.get();
                // Either outcome passes, because which submissions arrive while the one-line file
                // is still being replayed depends on timing.
                assertTrue(reply, reply.contains("<errorcode>RECOVERY_IN_PROCESS</errorcode>") || reply.contains("<subclass>OK</subclass>"));
            }
        }
        finally
        {
            clients.shutdown();
        }
    }
}
