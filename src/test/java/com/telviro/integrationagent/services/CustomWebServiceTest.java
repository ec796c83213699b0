package com.telviro.integrationagent.services;

import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * sample|custom serves its own SOAP interface, whose class is on the service's class path only, at
 * /custom/sample_custom; the script function named like the operation answers it.
 */
public class CustomWebServiceTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void theOperationRunsTheScriptFunctionOfItsName() throws Exception
    {
        String token = "Bob" + System.nanoTime();
        String answer = ServiceCalls.soap("/custom/sample_custom", "<greet xmlns=\"http://custom.sample\"><in0>" + token + "</in0></greet>");
        // apia_webservice_init made the greeting from the service it was given.
        assertTrue(answer, answer.startsWith("200 ") && answer.contains(">Hello from sample_custom, " + token + "</greetReturn>"));
    }
}
