package com.telviro.integrationagent.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLMessageList;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLService;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLServiceList;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.ReceiveAPXML;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.SubmitAPXML;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.SubmitAPXMLReturn;

import centralserver.CentralServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.addressing.EndpointReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the central-server stand-in through the generated web-service stubs, filled in the way
 * HeartbeatManagerImpl and MessageExchangerImpl fill them.
 */
public class CentralServerStubsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CentralServer centralServer;
    private EndpointReference url;

    @Before
    public void startCentralServer() throws Exception
    {
        centralServer = new CentralServer(0, folder.getRoot());
        centralServer.start();
        url = new EndpointReference("http://127.0.0.1:" + centralServer.getPort() + "/");
    }

    @After
    public void stopCentralServer()
    {
        centralServer.stop();
    }

    @Test
    public void heartbeatRegistersAgentsInBothForms() throws Exception
    {
        RegisterConfigureIntegrationAgentWebServiceStub enhanced = new RegisterConfigureIntegrationAgentWebServiceStub();
        enhanced._getServiceClient().setTargetEPR(url);
        RegisterConfigureIntegrationAgentWebServiceStub.SoapService service = new RegisterConfigureIntegrationAgentWebServiceStub.SoapService();
        service.setName("pager");
        service.setStatus("ACTIVE");
        service.setUrl("http://127.0.0.1:8081/ops_pager");
        RegisterConfigureIntegrationAgentWebServiceStub.SoapServiceList serviceList = new RegisterConfigureIntegrationAgentWebServiceStub.SoapServiceList();
        serviceList.addService(service);
        RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain domain = new RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain();
        domain.setName("ops");
        domain.setServiceList(serviceList);
        RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationService domains = new RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationService();
        domains.addDomain(domain);
        RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent request = new RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent();
        request.setUser("user");
        request.setPassword("secret");
        request.setCompany("company");
        request.setServices(domains);
        request.setAgentStatus("ACTIVE|1.0|Linux");
        request.setName("agent1");
        request.setHeartbeatInterval("10000");
        request.setUrl("http://127.0.0.1:8081/");
        request.setAgentPassword("encrypted1");
        request.setAllowsDirectESR(false);

        RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResult result = enhanced.RegisterConfigureIntegrationAgent(request).get_return();

        assertEquals("OK", result.getStatus());
        assertEquals("OK", result.getSoapIntegrationService().getDomain()[0].getServiceList().getService()[0].getStatus());
        Map<String, String> configuration = new HashMap<String, String>();
        for (RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationAgentConfiguration conf : result.getSoapIntegrationAgentConfigurations().getConfiguration())
            configuration.put(conf.getKey(), conf.getValue());
        assertEquals("10", configuration.get("IA_POLLING_INTERVAL_BUSY"));
        assertEquals("60", configuration.get("IA_POLLING_INTERVAL_QUIET"));
        assertEquals("10", configuration.get("IA_POLLING_MAX_EMPTY_EXCHANGES"));
        RegisterConfigureIntegrationAgentWebServiceStub.SoapFullIntegrationService full = result.getAllServices().getService()[0];
        assertEquals("agent1|ops|pager|http://127.0.0.1:8081/ops_pager|encrypted1|ACTIVE",
                     full.getAgentId() + "|" + full.getDomain() + "|" + full.getService() + "|" + full.getUrl() + "|" + full.getPassword() + "|" + full.getStatus());
        String record = new String(Files.readAllBytes(new File(folder.getRoot(), "agents/agent1.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("service=ops|pager|ACTIVE|http://127.0.0.1:8081/ops_pager\n"));

        // the original heartbeat of a second agent, with no services, gets the first agent's
        RegisterIntegrationAgentWebServiceStub original = new RegisterIntegrationAgentWebServiceStub();
        original._getServiceClient().setTargetEPR(url);
        RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent originalRequest = new RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent();
        originalRequest.setServices(new RegisterIntegrationAgentWebServiceStub.SoapIntegrationService());
        originalRequest.setName("agent2");
        originalRequest.setAgentPassword("encrypted2");
        originalRequest.setAllowsDirectESR(true);

        RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResult originalResult = original.RegisterIntegrationAgent(originalRequest).get_return();

        assertEquals("OK", originalResult.getStatus());
        assertNull(originalResult.getSoapIntegrationService().getDomain());
        assertEquals("agent1", originalResult.getAllServices().getService()[0].getAgentId());
        assertEquals("encrypted1", originalResult.getAllServices().getService()[0].getPassword());
        assertTrue(new File(folder.getRoot(), "agents/agent2.txt").isFile());
    }

    @Test
    public void submitStoresEachMessage() throws Exception
    {
        ExchangeAPXMLWebServiceStub stub = new ExchangeAPXMLWebServiceStub();
        stub._getServiceClient().setTargetEPR(url);
        SubmitAPXML submit = new SubmitAPXML();
        submit.setMessages(new APXMLMessageList());
        submit.setUser("user");
        submit.setClientTimestamp("17/12/2026 4:17:27 AM");
        String apxml = message("ops|pager");
        submit.getMessages().setApxml(new String[] { apxml });

        SubmitAPXMLReturn response = stub.SubmitAPXML(submit).get_return();

        assertEquals("OK", response.getStatus());
        assertArrayEquals(new String[] { "" }, response.getResponses().getApxml());
        File[] stored = new File(folder.getRoot(), "from-agents").listFiles();
        assertEquals(1, stored.length);
        assertEquals(apxml, new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void receiveHandsOutDroppedMessagesForRequestedServicesOnce() throws Exception
    {
        File toAgents = new File(folder.getRoot(), "to-agents");
        String forPager = message("ops|pager");
        Files.write(new File(toAgents, "1.xml").toPath(), forPager.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(toAgents, "2.xml").toPath(), message("ops|other").getBytes(StandardCharsets.UTF_8));
        ExchangeAPXMLWebServiceStub stub = new ExchangeAPXMLWebServiceStub();
        stub._getServiceClient().setTargetEPR(url);
        ReceiveAPXML receive = new ReceiveAPXML();
        receive.setServices(new APXMLServiceList());
        receive.setAgentId("agent1");
        receive.setMaxNumReturned(10);
        APXMLService service = new APXMLService();
        service.setDomain("ops");
        service.setServiceName("pager");
        receive.getServices().setServices(new APXMLService[] { service });

        assertArrayEquals(new String[] { forPager }, stub.ReceiveAPXML(receive).get_return().getResponses().getApxml());
        assertTrue(new File(folder.getRoot(), "delivered/1.xml").isFile());
        assertTrue(new File(toAgents, "2.xml").isFile());
        assertNull(stub.ReceiveAPXML(receive).get_return().getResponses().getApxml());
    }

    private static String message(String agentClientId)
    {
        APXMLMessageImpl apxml = new APXMLMessageImpl();
        apxml.setMethod("SEND");
        apxml.setToken("agent_client_id", agentClientId);
        return apxml.toString();
    }
}
