package com.telviro.integrationagent;

import com.telviro.integrationagent.cli.AdminProxyImpl;
import com.telviro.integrationagent.cli.iapasswd.IAPasswordFile;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;

import centralserver.CentralServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
 * The one agent that the tests of a run share: the shipped conf/, lib/schemas/ and
 * integrationservices/, copied to target/agent-home with ports of their own, started as its own
 * process from that home, and the central-server stand-ins at its primary and secondary URL.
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
    /** The local SMTP server (GreenMail) that stands for the mail host, and its API. */
    public static final int SMTP_PORT = PORTS + 25;
    public static final int MAIL_API_PORT = PORTS + 26;

    public static final File HOME = new File("target/agent-home").getAbsoluteFile();
    public static final File CENTRAL = new File(HOME, "central");
    public static final File SECONDARY = new File(HOME, "central-secondary");
    public static final File RECOVERY = new File(HOME, "apclient-recovery");

    private static Process agent;
    private static final CentralServer[] centralServers = new CentralServer[2];
    private static Process mailServer;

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
        for (String dir : new String[] { "conf", "lib/schemas", "integrationservices", "bin/etc", "apclient-recovery" })
        {
            copyTree(new File(dir).toPath(), new File(HOME, dir).toPath());
        }
        Path config = new File(HOME, "conf/IAConfig.xml").toPath();
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("port=\"8081\"", "port=\"" + ADMIN_PORT + "\"")
                .replace("port=\"8082\"", "port=\"" + SERVICE_PORT + "\"")
                .replace("port=\"2010\"", "port=\"" + APCLIENT_PORT + "\"")
                .replace("port=\"2525\"", "port=\"" + SMTP_PORT + "\"")
                .replace(":8888/", ":" + CENTRAL_PORT + "/")
                // Heartbeats every 5 s, a second stand-in at the secondary URL, and back to the
                // primary after 20 s there.
                .replace("<interval>60</interval>", "<interval>5</interval>")
                .replace("<secondary-servers/>", "<secondary-servers><url>http://127.0.0.1:" + SECONDARY_PORT + "/</url></secondary-servers>")
                .replace("<recovery-interval>600<", "<recovery-interval>20<").getBytes(StandardCharsets.UTF_8));

        startCentral(0);
        startCentral(1);
        startMail();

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
                stopMail();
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
     * Starts the local SMTP server, as bin/ia smtp does, and waits until its API answers.
     */
    public static synchronized void startMail() throws Exception
    {
        mailServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dgreenmail.smtp.hostname=127.0.0.1", "-Dgreenmail.smtp.port=" + SMTP_PORT,
                "-Dgreenmail.api.hostname=127.0.0.1", "-Dgreenmail.api.port=" + MAIL_API_PORT,
                "-Dgreenmail.auth.disabled", "-jar", new File("target/greenmail/greenmail-standalone.jar").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(HOME, "greenmail.out")).start();
        for (long deadline = System.currentTimeMillis() + 60000; mails() == null;)
        {
            if (!mailServer.isAlive() || System.currentTimeMillis() > deadline)
            {
                throw new IllegalStateException("The SMTP server did not start");
            }
            Thread.sleep(200);
        }
    }

    public static synchronized void stopMail() throws InterruptedException
    {
        if (mailServer != null)
        {
            mailServer.destroy();
            mailServer.waitFor();
            mailServer = null;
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
     * The mails that the SMTP server holds for the shipped contact admin@localhost, as its API
     * gives them (JSON), or null while the server does not answer.
     */
    public static String mails()
    {
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + MAIL_API_PORT
                    + "/api/user/admin@localhost/messages/").openConnection();
            // 404 until the first mail for the contact has come
            return http.getResponseCode() == 200
                    ? new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * The url-encoded form of an APClient message submission of an APXML message to
     * <code>service</code> (domain|name) with <code>method</code> and <code>data</code>.
     */
    public static String messageForm(String service, String method, String data) throws Exception
    {
        return "message=" + URLEncoder.encode("<transaction id=\"5\"><header><method>" + method + "</method></header><data>"
                + "<agent_client_id type=\"string\">" + service + "</agent_client_id>" + data + "</data></transaction>",
                "UTF-8");
    }

    /**
     * Posts an url-encoded form to the APClient gateway at <code>host</code> and returns the reply.
     */
    public static String apclient(String host, String form) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host + ":" + APCLIENT_PORT + "/agent")
                .openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Waits up to <code>seconds</code> for a line of the agent's console that holds all
     * <code>parts</code>, and returns it (null if none came).
     */
    public static String awaitLogLine(int seconds, String... parts) throws Exception
    {
        for (long deadline = System.currentTimeMillis() + seconds * 1000L;; Thread.sleep(250))
        {
            for (String line : log().split("\n"))
            {
                if (Stream.of(parts).allMatch(line::contains))
                {
                    return line;
                }
            }
            if (System.currentTimeMillis() > deadline)
            {
                return null;
            }
        }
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
     * Runs <code>cases</code> while the agent asks for the access password s3cret, and also for
     * the address 127.0.0.1 if <code>ipAuthentication</code>; a reload all turns both on, and
     * off again after.
     */
    public static void withAuthentication(boolean ipAuthentication, Callable<?> cases) throws Exception
    {
        File passwd = new File(HOME, "conf/.passwd");
        byte[] shipped = Files.readAllBytes(iaConfig().toPath());
        try
        {
            new IAPasswordFile(passwd.getPath()).setPassword("s3cret");
            Files.write(iaConfig().toPath(), new String(shipped, StandardCharsets.UTF_8)
                    .replace("<ip-authentication enable=\"false\">", "<ip-authentication enable=\"" + ipAuthentication + "\">")
                    .replace("<password-authentication enable=\"false\">", "<password-authentication enable=\"true\">")
                    .getBytes(StandardCharsets.UTF_8));
            if (admin(new StringWriter()).reloadAll() != 0)
            {
                throw new IllegalStateException("reload all failed");
            }
            cases.call();
        }
        finally
        {
            Files.write(iaConfig().toPath(), shipped);
            passwd.delete();
            admin(new StringWriter()).reloadAll();
        }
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
