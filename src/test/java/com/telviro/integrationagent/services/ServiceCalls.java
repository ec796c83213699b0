package com.telviro.integrationagent.services;

import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.util.NetUtils;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests to the running agent's services, as their clients send them.
 */
final class ServiceCalls
{
    static final String SCHEMA = "http://www.telviro.com/webservices/schema";

    private ServiceCalls()
    {
    }

    /**
     * The URL of a path on the service port, which listens on this machine's network address.
     */
    static String url(String path) throws Exception
    {
        return "http://" + NetUtils.getNonLocalIP() + ":" + RunningAgent.SERVICE_PORT + path;
    }

    /**
     * Posts a SOAP body and gives the HTTP status, a space and the answer.
     */
    static String soap(String path, String body) throws Exception
    {
        return send(url(path), "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>", "text/xml");
    }

    static String submitAPXML(String path, String apxml) throws Exception
    {
        return soap(path, "<SubmitAPXML xmlns=\"" + SCHEMA + "\"><apxml><![CDATA[" + apxml + "]]></apxml></SubmitAPXML>");
    }

    /**
     * IntegrationServiceRequest2: the params go as the text of XStream XML of a Map.
     */
    static String integrationServiceRequest2(String path, String action, Map<String, String> params) throws Exception
    {
        return soap(path, "<IntegrationServiceRequest2 xmlns=\"" + SCHEMA + "\"><actionName>" + action
                + "</actionName><params><![CDATA[" + new XStream().toXML(params)
                + "]]></params><apia_password></apia_password></IntegrationServiceRequest2>");
    }

    /**
     * A GET without a body, or a form POST; gives the HTTP status, a space and the answer.
     */
    static String send(String url, String body, String contentType) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(120000);
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            if (in != null)
            {
                in.transferTo(answer);
            }
        }
        return status + " " + answer.toString(StandardCharsets.UTF_8.name());
    }
}
