/*
 * Runs admin commands against the shared running agent. Suspend, resume and reload of sample|echo
 * must each log their hooks once more, and throwing hooks appended to the custom script must leave
 * sample|custom in ERROR. Hook runs are counted in the agent log before and after, and status is
 * read from the admin status text. The custom script is rewritten in place, then restored and
 * reloaded in a finally block.
 */
package com.telviro.integrationagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin commands run the script's lifecycle hooks; a failing apia_startup or apia_resume puts
 * the service in ERROR.
 */
public class LifecycleHooksTest
{
    private static final File CUSTOM_SCRIPT = new File(RunningAgent.HOME, "integrationservices/custom/custom.js");

    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void suspendResumeAndReloadRunTheHooks() throws Exception
    {
        String[] hooks = { "apia_suspend", "apia_resume", "apia_shutdown", "apia_startup" };
        int[] before = new int[hooks.length];
        for (int i = 0; i < hooks.length; i++)
        {
            // The log is shared by every test on the agent, so only the rise from these counts is
            // checked.
            before[i] = count("sample|echo " + hooks[i]);
        }
        StringWriter out = new StringWriter();
        assertEquals(0, RunningAgent.admin(out).suspend("sample", "echo"));
        assertEquals(0, RunningAgent.admin(out).resume("sample", "echo"));
        assertEquals(0, RunningAgent.admin(out).reload("sample", "echo"));
        for (int i = 0; i < hooks.length; i++)
        {
            // Reload is expected to run both apia_shutdown and apia_startup, so all four hooks
            // rise by exactly one.
            assertEquals(hooks[i], before[i] + 1, count("sample|echo " + hooks[i]));
        }
        // The reloaded service still answers on the service port.
        assertEquals("200 echo: GET /http/sample_echo", ServiceCalls.send(ServiceCalls.url("/http/sample_echo"), null, null));
    }

    @Test
    public void aFailingStartupOrResumePutsTheServiceInError() throws Exception
    {
        byte[] script = Files.readAllBytes(CUSTOM_SCRIPT.toPath());
        try
        {
            // Each hook is appended to the original bytes, so the failing apia_startup is gone
            // when apia_resume is written; in JavaScript a later declaration of a function name
            // replaces the earlier one.
            withHook("function apia_startup() { throw new Error('no start'); }", script);
            assertEquals("ERROR", reloadCustom());

            withHook("function apia_resume() { throw new Error('no resume'); }", script);
            // With only apia_resume failing, the reload succeeds; the failure appears once resume
            // runs the hook.
            assertEquals("ACTIVE", reloadCustom());
            StringWriter out = new StringWriter();
            assertEquals(0, RunningAgent.admin(out).suspend("sample", "custom"));
            assertEquals(0, RunningAgent.admin(out).resume("sample", "custom"));
            assertEquals("ERROR", status("custom"));
        }
        finally
        {
            Files.write(CUSTOM_SCRIPT.toPath(), script);
            assertEquals("ACTIVE", reloadCustom());
        }
    }

    private static void withHook(String hook, byte[] script) throws Exception
    {
        Files.write(CUSTOM_SCRIPT.toPath(), (new String(script, StandardCharsets.UTF_8) + "\n" + hook + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String reloadCustom() throws Exception
    {
        assertEquals(0, RunningAgent.admin(new StringWriter()).reload("sample", "custom"));
        return status("custom");
    }

    private static String status(String name) throws Exception
    {
        StringWriter out = new StringWriter();
        RunningAgent.admin(out).getStatus();
        String status = out.toString();
        // The search for "Status: " starts at this service's "Name: " entry, and the value runs to
        // the end of that line.
        int at = status.indexOf("Status: ", status.indexOf("Name: " + name));
        return status.substring(at + "Status: ".length(), status.indexOf('\n', at)).trim();
    }

    private static int count(String text) throws Exception
    {
        // With limit -1, trailing empty parts are kept, so n occurrences give n+1 parts: "x A y A"
        // split on "A" gives 3, count 2. Pattern.quote stops '|' acting as alternation.
        return RunningAgent.log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
