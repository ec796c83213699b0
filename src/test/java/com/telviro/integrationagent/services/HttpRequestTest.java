package com.telviro.integrationagent.services;

import static org.junit.Assert.assertEquals;

import com.telviro.integrationagent.RunningAgent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A plain HTTP request to /http/sample_echo is queued to the service, whose apia_http answers it.
 */
public class HttpRequestTest
{
    @BeforeClass
    public static void startAgent() throws Exception
    {
        RunningAgent.start();
    }

    @Test
    public void apiaHttpAnswersTheRequest() throws Exception
    {
        String path = "/http/sample_echo?token=" + System.nanoTime();
        assertEquals("200 echo: GET " + path, ServiceCalls.send(ServiceCalls.url(path), null, null));
    }
}
