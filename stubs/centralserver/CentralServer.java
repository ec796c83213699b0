// Stand-in for the central server that commands the agents, which can't be had: a small SOAP server on a loopback port that answers the agent's heartbeats and APXML exchange from files in a folder.
package centralserver;

import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers, on any path of a loopback port, the four operations an agent calls on its central
 * server, keeping everything as files under one folder:
 * <ul>
 * <li>RegisterIntegrationAgent and RegisterConfigureIntegrationAgent write the agent's
 * registration to <code>agents/&lt;agent id&gt;.txt</code> and answer OK with every service
 * accepted, plus the services of every agent recorded so far (with the encrypted password that
 * agent sent). The configure form also hands back the polling settings.</li>
 * <li>SubmitAPXML stores each message it brings in <code>from-agents/</code>, one file each, and
 * answers an empty reply for each.</li>
 * <li>ReceiveAPXML hands out the messages dropped into <code>to-agents/</code> whose
 * agent_client_id (<code>domain|name</code>) names one of the requested services, and moves each
 * one handed out to <code>delivered/</code>.</li>
 * </ul>
 * Usage: <code>centralserver.CentralServer PORT [FOLDER] [--original-only]</code>; the folder
 * defaults to <code>central</code>. With <code>--original-only</code> it answers
 * RegisterConfigureIntegrationAgent with a fault, as a server that knows only the original heartbeat.
 */
public class CentralServer
{
	private static final String OK = "OK";

	/**
	 * The polling settings the enhanced heartbeat hands back: the agent's own defaults.
	 */
	private static final String[][] POLLING_CONFIGURATION = {
		{ "IA_POLLING_INTERVAL_BUSY", "10" },
		{ "IA_POLLING_INTERVAL_QUIET", "60" },
		{ "IA_POLLING_MAX_EMPTY_EXCHANGES", "10" } };

	private static final SOAPFactory FACTORY = OMAbstractFactory.getSOAP11Factory();

	private static final OMNamespace NS = FACTORY.createOMNamespace(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "tns");

	private final File agentsDir;
	private final File fromAgentsDir;
	private final File toAgentsDir;
	private final File deliveredDir;
	private final HttpServer server;
	private int stored;
	private volatile boolean originalOnly;

	public static void main(String[] args) throws IOException
	{
		List<String> list = new ArrayList<String>(Arrays.asList(args));
		boolean originalOnly = list.remove("--original-only");
		if (list.size() < 1 || list.size() > 2)
		{
			System.err.println("usage: centralserver.CentralServer PORT [FOLDER] [--original-only]");
			System.exit(2);
		}
		File dir = new File(list.size() > 1 ? list.get(1) : "central");
		CentralServer centralServer = new CentralServer(Integer.parseInt(list.get(0)), dir);
		centralServer.setOriginalOnly(originalOnly);
		centralServer.start();
		System.out.println("Central server stand-in at http://127.0.0.1:" + centralServer.getPort() + "/, files in " + dir.getAbsolutePath());
	}

	/**
	 * @param port 0 takes a free port.
	 * @param dir The folder of the records and messages; its subfolders are made when missing.
	 */
	public CentralServer(int port, File dir) throws IOException
	{
		agentsDir = makeDir(dir, "agents");
		fromAgentsDir = makeDir(dir, "from-agents");
		toAgentsDir = makeDir(dir, "to-agents");
		deliveredDir = makeDir(dir, "delivered");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * @param originalOnly true to fault RegisterConfigureIntegrationAgent from now on.
	 */
	public void setOriginalOnly(boolean originalOnly)
	{
		this.originalOnly = originalOnly;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * Requests are handled one at a time, on the server's own thread.
	 */
	private void handle(HttpExchange exchange) throws IOException
	{
		SOAPEnvelope envelope = FACTORY.getDefaultEnvelope();
		int code = 200;
		try (InputStream in = exchange.getRequestBody())
		{
			OMElement request = new StAXSOAPModelBuilder(StAXUtils.createXMLStreamReader(in), null).getSOAPEnvelope().getBody().getFirstElement();
			envelope.getBody().addChild(answer(request));
		}
		catch (Exception ex)
		{
			System.out.println("Request failed: " + ex);
			code = 500;
			SOAPFault fault = FACTORY.createSOAPFault(envelope.getBody());
			FACTORY.createSOAPFaultCode(fault).setText(new QName(envelope.getNamespace().getNamespaceURI(), "Server"));
			FACTORY.createSOAPFaultReason(fault).setText(String.valueOf(ex));
		}
		byte[] reply = envelope.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}

	private OMElement answer(OMElement request) throws Exception
	{
		String operation = request.getLocalName();
		OMElement response = FACTORY.createOMElement(operation + "Response", NS);
		OMElement result = add(response, "return");
		add(result, "status", OK);
		if (operation.equals("RegisterIntegrationAgent") || (operation.equals("RegisterConfigureIntegrationAgent") && !originalOnly))
		{
			register(request, result);
		}
		else if (operation.equals("SubmitAPXML"))
		{
			submit(request, add(result, "responses"));
		}
		else if (operation.equals("ReceiveAPXML"))
		{
			receive(request, add(result, "responses"));
		}
		else
		{
			throw new IllegalArgumentException("unknown operation " + request.getQName());
		}
		return response;
	}

	/**
	 * Records the agent, accepts each of its services, and lists the services of every recorded
	 * agent.
	 */
	private void register(OMElement request, OMElement result) throws IOException
	{
		String agentId = text(request, "name");
		StringBuilder record = new StringBuilder();
		record.append("# Last ").append(request.getLocalName()).append(" of this agent, ").append(new Date()).append('\n');
		record.append("agentId=").append(agentId).append('\n');
		for (String key : new String[] { "agentStatus", "url", "heartbeatInterval", "allowsDirectESR", "agentPassword" })
		{
			record.append(key).append('=').append(StringUtils.normalize(text(request, key), false)).append('\n');
		}
		record.append("# service=domain|name|state|url\n");

		OMElement accepted = add(result, "soapIntegrationService");
		for (OMElement domain : children(child(request, "services"), "domain"))
		{
			OMElement acceptedDomain = add(accepted, "domain");
			add(acceptedDomain, "name", text(domain, "name"));
			OMElement acceptedList = add(acceptedDomain, "serviceList");
			for (OMElement service : children(child(domain, "serviceList"), "service"))
			{
				OMElement acceptedService = add(acceptedList, "service");
				add(acceptedService, "name", text(service, "name"));
				add(acceptedService, "status", OK);
				add(acceptedService, "url", text(service, "url"));
				record.append("service=").append(text(domain, "name")).append('|').append(text(service, "name")).append('|')
					.append(text(service, "status")).append('|').append(text(service, "url")).append('\n');
			}
		}
		Files.write(new File(agentsDir, agentId.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt").toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println(request.getLocalName() + " of agent " + agentId);

		OMElement allServices = add(result, "allServices");
		for (File file : sortedFiles(agentsDir))
		{
			Map<String, String> values = new LinkedHashMap<String, String>();
			List<String> services = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 0)
					continue;
				if (line.startsWith("service="))
					services.add(line.substring(eq + 1));
				else
					values.put(line.substring(0, eq), line.substring(eq + 1));
			}
			for (String service : services)
			{
				String[] parts = service.split("\\|", 4);
				OMElement full = add(allServices, "service");
				add(full, "agentId", values.get("agentId"));
				add(full, "domain", parts[0]);
				add(full, "service", parts[1]);
				add(full, "url", parts[3]);
				add(full, "password", StringUtils.normalize(values.get("agentPassword")));
				add(full, "status", parts[2]);
			}
		}

		if (request.getLocalName().equals("RegisterConfigureIntegrationAgent"))
		{
			OMElement configurations = add(result, "soapIntegrationAgentConfigurations");
			for (String[] setting : POLLING_CONFIGURATION)
			{
				OMElement configuration = add(configurations, "configuration");
				add(configuration, "key", setting[0]);
				add(configuration, "value", setting[1]);
			}
		}
	}

	/**
	 * Stores each message in its own file and answers an empty reply for it, which the agent
	 * takes as delivered.
	 */
	private void submit(OMElement request, OMElement responses) throws IOException
	{
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		for (OMElement apxml : children(child(request, "messages"), "apxml"))
		{
			File file = new File(fromAgentsDir, stamp + "-" + (++stored) + ".xml");
			Files.write(file.toPath(), apxml.getText().getBytes(StandardCharsets.UTF_8));
			add(responses, "apxml", "");
			System.out.println("SubmitAPXML: stored " + file);
		}
	}

	/**
	 * Hands out, in file name order and at most maxNumReturned of them, the dropped messages
	 * whose agent_client_id names a requested service. A file that is not APXML is left where it
	 * is.
	 */
	private void receive(OMElement request, OMElement responses) throws IOException
	{
		Set<String> ids = new HashSet<String>();
		for (OMElement service : children(child(request, "services"), "services"))
		{
			ids.add(ServiceUtils.getId(text(service, "domain"), text(service, "serviceName")));
		}
		int left = Integer.parseInt(text(request, "maxNumReturned"));
		for (File file : sortedFiles(toAgentsDir))
		{
			if (left <= 0)
				break;
			String apxml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			String id;
			try
			{
				id = StringUtils.normalize(new APXMLMessageImpl(apxml).getValue("agent_client_id"));
			}
			catch (Exception ex)
			{
				System.out.println("ReceiveAPXML: skipped " + file + ": " + ex);
				continue;
			}
			if (ids.contains(id))
			{
				add(responses, "apxml", apxml);
				Files.move(file.toPath(), new File(deliveredDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				left--;
				System.out.println("ReceiveAPXML: handed out " + file.getName() + " to agent " + text(request, "agentId"));
			}
		}
	}

	private static File makeDir(File dir, String name) throws IOException
	{
		File sub = new File(dir, name);
		Files.createDirectories(sub.toPath());
		return sub;
	}

	private static List<File> sortedFiles(File dir)
	{
		File[] files = dir.listFiles(File::isFile);
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static OMElement child(OMElement parent, String name)
	{
		return parent.getFirstChildWithName(new QName(NS.getNamespaceURI(), name));
	}

	private static String text(OMElement parent, String name)
	{
		OMElement child = child(parent, name);
		return child == null ? null : child.getText();
	}

	@SuppressWarnings("unchecked")
	private static List<OMElement> children(OMElement parent, String name)
	{
		List<OMElement> list = new ArrayList<OMElement>();
		if (parent != null)
		{
			Iterator<OMElement> it = parent.getChildrenWithName(new QName(NS.getNamespaceURI(), name));
			while (it.hasNext())
				list.add(it.next());
		}
		return list;
	}

	private static OMElement add(OMElement parent, String name)
	{
		return FACTORY.createOMElement(name, NS, parent);
	}

	/**
	 * A null text leaves the element out, as the optional elements of the messages allow.
	 */
	private static void add(OMElement parent, String name, String text)
	{
		if (text != null)
			add(parent, name).setText(text);
	}
}
