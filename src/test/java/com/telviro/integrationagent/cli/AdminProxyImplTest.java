/*
 * Runs the admin command line's proxy against the shared running agent, and runs the admin CLI and
 * the password tool in JVMs of their own, checking their exit codes and the get-status output.
 * Tests that change the agent's state undo the change in finally blocks, because the agent and its
 * conf folder are shared with the other test classes of the run. Such changes are suspending
 * sample|echo, turning on password authentication and rewriting IAConfig.xml. echoStatus cuts the
 * status text from "Name: echo" up to "Name: legacy". submit posts an APXML Add through the
 * APClient gateway and returns the gateway's raw answer.
 */
package com.telviro.integrationagent.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.cli.iapasswd.IAPassword;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin command line's commands and the password tool against the running agent.
 */
public class AdminProxyImplTest
{
    /**
     * Starts the shared agent unless an earlier class already did.
     */
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void displaySettingsPrintsTheAgentSettings() throws Exception
    {
        StringWriter out = new StringWriter();
        // The proxy prints to the writer that was passed to admin; 0 means success.
        assertEquals(0, RunningAgent.admin(out).displaySettings());
        String settings = out.toString();
        assertTrue(settings, settings.contains("Agent ID: ia-local"));
        assertTrue(settings, settings.contains("Admin URL: http://localhost:" + RunningAgent.ADMIN_PORT));
        // The port is CENTRAL_PORT because RunningAgent replaced the shipped :8888/ in the copied
        // IAConfig.xml.
        assertTrue(settings, settings.contains("URL: http://127.0.0.1:" + RunningAgent.CENTRAL_PORT));
        assertTrue(settings, settings.contains("integrationservices/sample/sample.xml"));
    }

    @Test
    public void theAccessPasswordIsNotShownWithTheClientAuthenticator() throws Exception
    {
        // withAuthentication(false, …) turns on the password s3cret without IP authentication and
        // reloads; it runs the lambda and then restores the config.
        RunningAgent.withAuthentication(false, () -> {
            // With 0 seconds, awaitLogLine scans what the log already holds instead of waiting, so
            // the line has to be logged by the time the reload returns.
            assertNotNull(RunningAgent.awaitLogLine(0, "Setting the client authenticator", "Password: "));
            // No authenticator line may contain the password itself; the log is cumulative, so
            // this covers every reload so far.
            assertNull(RunningAgent.awaitLogLine(0, "Setting the client authenticator", "s3cret"));
            return null;
        });
    }

    @Test
    public void suspendResumeAndReloadChangeTheServiceState() throws Exception
    {
        AdminProxyImpl admin = RunningAgent.admin(new StringWriter());
        try
        {
            assertEquals(0, admin.suspend("sample", "echo"));
            assertTrue(echoStatus(), echoStatus().contains("Status: SUSPENDED"));
            assertEquals(0, admin.resume("sample", "echo"));
            assertTrue(echoStatus(), echoStatus().contains("Status: ACTIVE"));

            // Reloading makes the service anew from its config, which starts it ACTIVE.
            assertEquals(0, admin.suspendNow("sample", "echo"));
            // The service was suspended just before, so ACTIVE here shows that the reload built it
            // anew.
            assertEquals(0, admin.reload("sample", "echo"));
            String status = echoStatus();
            assertTrue(status, status.contains("Status: ACTIVE"));
            // Group 1 is the base of the endpoint URL ending in /sample_echo; adding
            // /http/sample_echo reaches the reloaded service over HTTP.
            Matcher url = Pattern.compile("URL: (\\S+)/sample_echo").matcher(status);
            assertTrue(status, url.find());
            HttpURLConnection http = (HttpURLConnection) new URL(url.group(1) + "/http/sample_echo").openConnection();
            assertEquals(200, http.getResponseCode());
        }
        finally
        {
            // resumeAll in finally leaves echo ACTIVE for other tests, even when an assertion
            // fails midway.
            admin.resumeAll();
        }
    }

    @Test
    public void purgeEmptiesTheServiceQueues() throws Exception
    {
        AdminProxyImpl admin = RunningAgent.admin(new StringWriter());
        try
        {
            // A suspended service leaves its inbound messages queued.
            admin.suspend("sample", "echo");
            // Returns OK even though echo is suspended, because the message is only queued.
            assertTrue(submit("").contains("<subclass>OK</subclass>"));
            // echoStatus is on one line, so matches over the whole text works; [1-9] requires at
            // least one queued message.
            assertTrue(echoStatus(), echoStatus().matches(".*inbound APXML queue size: [1-9].*"));
            assertEquals(0, admin.purge("sample", "echo"));
            assertTrue(echoStatus(), echoStatus().contains("Normal priority inbound APXML queue size: 0"));
        }
        finally
        {
            // Resumes echo even on failure, so later tests find it ACTIVE.
            admin.resume("sample", "echo");
        }
    }

    /**
     * When the admin gateway does not answer, purge starts a broker of its own on the agent's
     * store, which the running agent holds, so that broker does not start in time.
     */
    @Test
    public void purgeFailsWhenItsOwnBrokerHasNotStarted() throws Exception
    {
        // A copy of IAConfig.xml with the admin port moved up by 100, for example from 18081 to
        // 18181 with the default base, where nothing answers.
        File config = new File(RunningAgent.HOME, "conf/IAConfig-no-admin.xml");
        Files.write(config.toPath(), RunningAgent.read(RunningAgent.iaConfig()).replace("port=\"" + RunningAgent.ADMIN_PORT + "\"",
                "port=\"" + (RunningAgent.ADMIN_PORT + 100) + "\"").getBytes(StandardCharsets.UTF_8));
        try
        {
            // The CLI runs from HOME so that the relative conf/cli-log4j.properties resolves, and
            // in its own JVM so that its exit code can be checked.
            Process admin = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dlog4j.configuration=file:conf/cli-log4j.properties", "-cp", System.getProperty("java.class.path"),
                    AdminCli.class.getName(), config.getPath(), "purge", "sample", "echo")
                    .directory(RunningAgent.HOME).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            String out = new String(admin.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The output is the assertion message, so a wrong exit code shows what the CLI
            // printed.
            assertEquals(out, ExitCodes.INVOCATION_EXCEPTION.getExitCode(), admin.waitFor());
            assertTrue(out, out.contains("waiting for ActiveMQ to launch"));
        }
        finally
        {
            // Deletes the extra config so that it does not remain in the shared conf folder.
            config.delete();
        }
    }

    @Test
    public void passwordFileFromIAPasswordIsAcceptedAfterReload() throws Exception
    {
        File passwd = new File(RunningAgent.HOME, "conf/.passwd");
        // The text is kept so that finally can write it back.
        String config = new String(Files.readAllBytes(RunningAgent.iaConfig().toPath()), StandardCharsets.UTF_8);
        AdminProxyImpl admin = RunningAgent.admin(new StringWriter());
        try
        {
            // Setting s3cret with --new alone succeeds here, because no password file exists yet.
            assertEquals(0, iapasswd("--new", "s3cret", "--file", passwd.getPath()));
            // A change with the wrong --old password must exit with 50; the submissions below show
            // that s3cret remains.
            assertEquals(50, iapasswd("--new", "other", "--old", "wrong", "--file", passwd.getPath()));

            // Only the config text turns password authentication on; reloadAll makes the agent
            // read both it and the new .passwd.
            Files.write(RunningAgent.iaConfig().toPath(), config.replace("<password-authentication enable=\"false\">",
                    "<password-authentication enable=\"true\">").getBytes(StandardCharsets.UTF_8));
            assertEquals(0, admin.reloadAll());
            // The right apia_password is accepted, while "other", the refused new password, is
            // answered with "incorrect password".
            assertTrue(submit("<apia_password>s3cret</apia_password>").contains("<subclass>OK</subclass>"));
            String refused = submit("<apia_password>other</apia_password>");
            assertTrue(refused, refused.contains("incorrect password"));
        }
        finally
        {
            // Restores the config, reloads, then deletes the password file even on failure, so
            // that other tests meet the agent without authentication.
            Files.write(RunningAgent.iaConfig().toPath(), config.getBytes(StandardCharsets.UTF_8));
            admin.reloadAll();
            passwd.delete();
        }
    }

    /**
     * The get-status lines of sample|echo, on one line.
     */
    private static String echoStatus() throws Exception
    {
        StringWriter out = new StringWriter();
        RunningAgent.admin(out).getStatus();
        // Whitespace is collapsed to single spaces, which lets callers use contains and matches on
        // one line.
        String status = out.toString().replaceAll("\\s+", " ");
        // Relies on echo being listed before legacy; if either name is absent, indexOf gives -1
        // and substring throws.
        return status.substring(status.indexOf("Name: echo"), status.indexOf("Name: legacy"));
    }

    /**
     * Posts an APClient submission to sample|echo, with <code>tokens</code> in its data.
     */
    private static String submit(String tokens) throws Exception
    {
        // The tokens are spliced into data as they are, so callers pass ready XML such as an
        // apia_password element.
        String apxml = "<transaction id=\"1\"><header><method>Add</method><subclass>Action</subclass></header><data>"
                + "<agent_client_id>sample|echo</agent_client_id>" + tokens + "</data></transaction>";
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + RunningAgent.APCLIENT_PORT + "/agent")
                .openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream())
        {
            // The gateway reads the APXML from the form field message, URL-encoded as UTF-8.
            out.write(("message=" + URLEncoder.encode(apxml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the password tool in a JVM of its own and returns its exit code.
     */
    private static int iapasswd(String... args) throws Exception
    {
        // Four fixed entries (java, -cp, the class path and the main class) come before the tool's
        // own arguments.
        String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = IAPassword.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // The output is discarded; callers need only the exit code.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }
}
