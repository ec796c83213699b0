package com.telviro.integrationagent;

import com.telviro.integrationagent.cli.AdminProxyImpl;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;

import centralserver.CentralServer;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * The one agent that the tests of a run share: the shipped conf/ and integrationservices/,
 * copied to target/agent-home with ports of their own, started as its own process from that
 * home, and the central-server stand-ins at its primary and secondary URL.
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
    public static final int SECONDARY_PORT = PORTS + 89;

    public static final File HOME = new File("target/agent-home").getAbsoluteFile();
    public static final File CENTRAL = new File(HOME, "central");
    public static final File SECONDARY = new File(HOME, "central-secondary");

    private static Process agent;
    private static final CentralServer[] centralServers = new CentralServer[2];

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
                // Heartbeats every 5 s, a second stand-in at the secondary URL, back to the primary
                // after 20 s there, and no mail: no SMTP relay runs, and a mail's retries would
                // hold the heartbeat.
                .replace("<interval>60</interval>", "<interval>5</interval>")
                .replace("<secondary-servers/>", "<secondary-servers><url>http://127.0.0.1:" + SECONDARY_PORT + "/</url></secondary-servers>")
                .replace("<recovery-interval>600<", "<recovery-interval>20<")
                .replace("<emergency-contact enabled=\"true\">", "<emergency-contact enabled=\"false\">").getBytes(StandardCharsets.UTF_8));

        startCentral(0);
        startCentral(1);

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
            centralServers[0].stop();
            centralServers[1].stop();
        }
    }

    /**
     * The stand-in at the primary (0) or the secondary (1) central-server URL.
     */
    public static synchronized CentralServer central(int which)
    {
        return centralServers[which];
    }

    /**
     * Starts the stand-in at the primary (0) or the secondary (1) URL anew, on its port and
     * folder, after a test stopped it.
     */
    public static synchronized void startCentral(int which) throws Exception
    {
        centralServers[which] = new CentralServer(which == 0 ? CENTRAL_PORT : SECONDARY_PORT, which == 0 ? CENTRAL : SECONDARY);
        centralServers[which].start();
    }

    /**
     * Waits up to <code>seconds</code> for <code>condition</code>, and fails naming
     * <code>what</code> if it does not come.
     */
    public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("Waited " + seconds + " s in vain for " + what);
            }
            Thread.sleep(250);
        }
    }

    /**
     * The file's text, or "" while it does not exist.
     */
    public static String read(File file) throws Exception
    {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * What the agent has written to its console so far.
     */
    public static String log() throws Exception
    {
        return read(new File(HOME, "agent.out"));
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
