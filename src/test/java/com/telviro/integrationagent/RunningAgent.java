package com.telviro.integrationagent;

import com.telviro.integrationagent.cli.AdminProxyImpl;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;

import centralserver.CentralServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * The one agent that the tests of a run share: the shipped conf/ and integrationservices/,
 * copied to target/agent-home with ports of their own, started as its own process from that
 * home, and the central-server stand-in it registers with.
 */
public final class RunningAgent
{
    /**
     * The ports are taken above the system property agent.ports (default 18000), so that
     * checkouts side by side can each run their agent.
     */
    private static final int PORTS = Integer.getInteger("agent.ports", 18000);
    public static final int ADMIN_PORT = PORTS + 81;
    public static final int SERVICE_PORT = PORTS + 82;
    public static final int APCLIENT_PORT = PORTS + 10;
    public static final int CENTRAL_PORT = PORTS + 88;
    public static final int SMTP_PORT = PORTS + 25;

    public static final File HOME = new File("target/agent-home").getAbsoluteFile();
    public static final File CENTRAL = new File(HOME, "central");

    private static Process agent;
    private static CentralServer centralServer;

    private RunningAgent()
    {
    }

    /**
     * Starts the agent and the stand-in once; later calls return at once.
     */
    public static synchronized void start() throws Exception
    {
        if (agent != null)
        {
            return;
        }
        deleteTree(HOME.toPath());
        for (String dir : new String[] { "conf", "integrationservices", "bin/etc" })
        {
            copyTree(new File(dir).toPath(), new File(HOME, dir).toPath());
        }
        Path config = new File(HOME, "conf/IAConfig.xml").toPath();
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("port=\"8081\"", "port=\"" + ADMIN_PORT + "\"")
                .replace("port=\"8082\"", "port=\"" + SERVICE_PORT + "\"")
                .replace("port=\"2010\"", "port=\"" + APCLIENT_PORT + "\"")
                .replace(":8888/", ":" + CENTRAL_PORT + "/")
                .replace("port=\"2525\"", "port=\"" + SMTP_PORT + "\"").getBytes(StandardCharsets.UTF_8));

        centralServer = new CentralServer(CENTRAL_PORT, CENTRAL);
        centralServer.start();
        startMailSink();

        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "com.telviro.integrationagent.boot.IAServer")
                .directory(HOME).redirectErrorStream(true).redirectOutput(new File(HOME, "agent.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(RunningAgent::stop));

        long deadline = System.currentTimeMillis() + 180000;
        while (!log().contains("Finished initializing Integration Agent") || !answers())
        {
            if (!agent.isAlive() || System.currentTimeMillis() > deadline)
            {
                throw new IllegalStateException("The agent did not start:\n" + log());
            }
            Thread.sleep(500);
        }
    }

    private static boolean answers()
    {
        try
        {
            return admin(new StringWriter()).getStatus() == 0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * A mail relay that takes every message and keeps none: the agent mails a failure before it
     * answers the failed request, and retries for minutes when no relay answers.
     */
    private static void startMailSink() throws IOException
    {
        ServerSocket server = new ServerSocket(SMTP_PORT);
        Thread thread = new Thread(() -> {
            while (true)
            {
                try (Socket socket = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
                    boolean data = false;
                    String reply = "220 sink";
                    for (String line = ""; line != null; line = in.readLine())
                    {
                        if (data)
                        {
                            data = !line.equals(".");
                            reply = data ? null : "250 kept";
                        }
                        else if (line.toUpperCase().startsWith("DATA"))
                        {
                            data = true;
                            reply = "354 go on";
                        }
                        else if (line.length() > 0)
                        {
                            reply = line.toUpperCase().startsWith("QUIT") ? "221 bye" : "250 ok";
                        }
                        if (reply != null)
                        {
                            out.write(reply + "\r\n");
                            out.flush();
                            reply = null;
                        }
                    }
                }
                catch (IOException ex)
                {
                    // the next connection is served
                }
            }
        }, "mail sink");
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void stop()
    {
        if (agent != null)
        {
            agent.destroy();
            try
            {
                agent.waitFor();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            centralServer.stop();
        }
    }

    /**
     * What the agent has written to its console so far.
     */
    public static String log() throws Exception
    {
        return new String(Files.readAllBytes(new File(HOME, "agent.out").toPath()), StandardCharsets.UTF_8);
    }

    public static File iaConfig()
    {
        return new File(HOME, "conf/IAConfig.xml");
    }

    /**
     * The command line's proxy to the agent's admin gateway, printing to <code>out</code>.
     */
    public static AdminProxyImpl admin(StringWriter out) throws Exception
    {
        Logger logger = Logger.getLogger("test.admin." + System.nanoTime());
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
        try (FileReader in = new FileReader(iaConfig()))
        {
            return new AdminProxyImpl(new IAConfigFileImpl(in), logger);
        }
    }

    private static void copyTree(Path from, Path to) throws Exception
    {
        Files.createDirectories(to.getParent());
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }

    private static void deleteTree(Path dir) throws Exception
    {
        if (Files.exists(dir))
        {
            try (Stream<Path> paths = Files.walk(dir))
            {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }
}
