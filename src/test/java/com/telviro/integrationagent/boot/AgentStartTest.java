package com.telviro.integrationagent.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;

import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent started from the shipped configuration.
 */
public class AgentStartTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void getStatusListsTheExampleServices() throws Exception
    {
        StringWriter out = new StringWriter();
        assertEquals(0, RunningAgent.admin(out).getStatus());
        String status = out.toString().replaceAll("\\s+", " ");
        assertTrue(status, status.contains("Event domain: sample Name: "));
        assertTrue(status, status.contains("Name: echo"));
        assertTrue(status, status.contains("Name: legacy"));
        assertTrue(status, status.contains("Status: ACTIVE"));
    }
}
