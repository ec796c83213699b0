/*
 * Checks the agent started from the shipped configuration through its admin get-status output, and
 * separately checks that APRollingFileAppender keeps every line when it rolls over many times
 * within a second. The first test uses the process that RunningAgent starts; the second builds an
 * appender on a fresh TemporaryFolder and needs no running agent.
 */
package com.telviro.integrationagent.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telviro.integrationagent.RunningAgent;
import com.telviro.integrationagent.log.APRollingFileAppender;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent started from the shipped configuration.
 */
public class AgentStartTest
{
    /**
     * A new folder for each test, deleted afterwards, so only this test's log file and its backups
     * are read back.
     */
    @Rule
    public TemporaryFolder logDirectory = new TemporaryFolder();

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
        // Whitespace is collapsed so that the checks match across the line breaks and padding of
        // the status output.
        String status = out.toString().replaceAll("\\s+", " ");
        // Expects the sample domain listed with both its services, echo and legacy.
        assertTrue(status, status.contains("Event domain: sample Name: "));
        assertTrue(status, status.contains("Name: echo"));
        assertTrue(status, status.contains("Name: legacy"));
        assertTrue(status, status.contains("Status: ACTIVE"));
    }

    /**
     * The agent's log appender, rolling its file several times within a second, keeps every line.
     */
    @Test
    public void logRolloversWithinASecondKeepEveryLine() throws Exception
    {
        APRollingFileAppender appender = new APRollingFileAppender();
        appender.setFile(new File(logDirectory.getRoot(), "IntegrationAgent.log").getPath());
        // Each line below is about 50 bytes, so 200 bytes hold about four lines and 20 lines roll
        // the file about five times; 100 backups are far more than are needed, so none is
        // discarded.
        appender.setMaximumFileSize(200);
        appender.setMaxBackupIndex(100);
        appender.setLayout(new PatternLayout("%m%n"));
        appender.activateOptions();
        Logger logger = Logger.getLogger("test.rollover");
        // With additivity off, these lines stay out of the root logger's appenders.
        logger.setAdditivity(false);
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        for (int i = 0; i < 20; i++)
        {
            logger.info("line " + i + " of the log that rolls over every few lines");
        }
        // Closing the appender releases the file before it is read.
        logger.removeAppender(appender);
        appender.close();

        StringBuilder logs = new StringBuilder();
        // Joins the current file and all of its backups in any order, since the test checks only
        // that each line is present somewhere.
        for (File file : logDirectory.getRoot().listFiles())
        {
            logs.append(RunningAgent.read(file));
        }
        for (int i = 0; i < 20; i++)
        {
            assertTrue(logs.toString(), logs.indexOf("line " + i + " of") >= 0);
        }
    }
}
