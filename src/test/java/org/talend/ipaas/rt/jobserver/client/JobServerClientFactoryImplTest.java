/*
 * Builds JobServerClientFactoryImpl by hand and checks the client it creates against a local
 * TalendJobServer that runs SampleJob. The LogSocketServer is both the factory's MdcHolder and the
 * socket that the log tests write serialized log4j events to. The client, the server and the job
 * "sample", deployed once in setUp, are static and shared by all tests, so a test that deploys
 * uses its own job id. Log checks search LOG, which keeps every line of every test.
 */
package org.talend.ipaas.rt.jobserver.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.remote.jobserver.server.TalendJobServer;

/**
 * Wires JobServerClientFactoryImpl as the container does and runs the sample job on a stand-in job
 * server. What comes out of SLF4J is written to LOG with its MDC.
 */
public class JobServerClientFactoryImplTest {

    private static final StringWriter LOG = new StringWriter();

    private static TalendJobServer jobServer;
    private static LogSocketServer logServer;
    private static JobServerClient client;
    private static Path jobJar;

    @BeforeClass
    public static void setUp() throws Exception {
        // %X{key} prints an MDC value or nothing, so a run with only flowId flow-2 logs "[flow-2
        // ]" with two spaces. The pattern has no throwable; WriterAppender writes the stack trace
        // after the line itself.
        Logger.getRootLogger().addAppender(new WriterAppender(
                new PatternLayout("%p %c [%X{flowId} %X{jobKey} %X{application}] %m%n"), LOG));
        jobServer = new TalendJobServer();
        logServer = new LogSocketServer();
        logServer.start();
        // The log server sets port once it listens, and send needs it, so this polls every 10 ms
        // until port is non-zero.
        while (logServer.port == 0) {
            Thread.sleep(10L);
        }
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("org.talend.remote.jobserver.server.TalendJobServer.FILE_SERVER_PORT", jobServer.getFilePort());
        properties.put("org.talend.remote.jobserver.server.TalendJobServer.COMMAND_SERVER_PORT", jobServer.getCommandPort());
        JobServerClientFactoryImpl factory = new JobServerClientFactoryImpl();
        factory.setMdcHolder(logServer);
        // One proxy implements both interfaces. getProperties returns the ports and every other
        // call returns the proxy itself, so getConfiguration hands back the same proxy as the
        // Configuration.
        factory.setConfigurationAdmin((ConfigurationAdmin) Proxy.newProxyInstance(
                JobServerClientFactoryImplTest.class.getClassLoader(),
                new Class<?>[]{ConfigurationAdmin.class, Configuration.class},
                (proxy, method, args) -> "getProperties".equals(method.getName()) ? properties : proxy));
        factory.setJobLogLevel("INFO");
        client = factory.create();
        jobJar = SampleJob.jar(Files.createTempDirectory("job"));
        deploy("sample");
    }

    @AfterClass
    public static void tearDown() throws IOException {
        logServer.stop();
        jobServer.close();
    }

    private static void deploy(String jobRemoteId) throws IOException {
        try (InputStream job = Files.newInputStream(jobJar)) {
            client.deployJob(jobRemoteId, "project", "job", "checksum", job);
        }
    }

    private static void awaitLog(String text) throws InterruptedException {
        // Polls up to 100 times at 100 ms, ten seconds in all, then asserts with the whole log as
        // the failure message.
        for (int i = 0; i < 100 && !LOG.toString().contains(text); i++) {
            Thread.sleep(100L);
        }
        assertTrue(LOG.toString(), LOG.toString().contains(text));
    }

    // in one write, before the server can end the connection
    private static void send(Object... objects) throws IOException {
        // All objects go through one ObjectOutputStream, so they share one stream header and a
        // single ObjectInputStream can read them in turn. Closing it flushes its buffered data
        // before toByteArray.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object object : objects) {
                out.writeObject(object);
            }
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), logServer.port)) {
            socket.getOutputStream().write(bytes.toByteArray());
        }
    }

    /**
     * The event's MDC holds the run id under "application", plus a flowId and jobKey of the job's
     * own. The registered-run test expects the registered flowId to replace the job's, jobKey to
     * stay and application to print empty.
     */
    private static LoggingEvent event(String application, Level level, String message, Throwable throwable) {
        Hashtable<String, String> properties = new Hashtable<>(Map.of("application", application,
                "flowId", "job's own", "jobKey", "job's value"));
        return new LoggingEvent(null, Logger.getLogger("job.logger"), 0L, level, message, "main",
                throwable == null ? null : new ThrowableInformation(throwable), null, null, properties);
    }

    @Test
    public void isJobDeployedIsFalseForAJobNeverSent() throws Exception {
        assertFalse(client.isJobDeployed("never-sent"));
    }

    @Test
    public void deployJobUploadsAndDeploysARunnableJar() throws Exception {
        assertFalse(client.isJobDeployed("deployed"));
        deploy("deployed");
        assertTrue(client.isJobDeployed("deployed"));
    }

    @Test
    public void deployJobFailsForAnUploadThatIsNotARunnableJar() throws Exception {
        // Bytes that are not a jar can't be deployed: deployJob itself is expected to throw, and
        // the id to stay undeployed.
        InputStream notAJar = new ByteArrayInputStream("not a jar".getBytes());
        assertThrows(IOException.class, () -> client.deployJob("not-a-jar", "project", "job", "checksum", notAJar));
        assertFalse(client.isJobDeployed("not-a-jar"));
    }

    @Test
    public void executeJobRunsTheJobAndDeletesItsFiles() throws Exception {
        JobExecution execution = client.executeJob("sample", Map.of("name", "world"), Map.of("flowId", "flow-1"), null);
        assertEquals(Integer.valueOf(0), execution.getExitCode());
        assertFalse(execution.isStoppedWithError());
        assertFalse(execution.isUnableToRun());
        assertEquals("exit 0\n", execution.getErrorMessage());
        // SampleJob prints its context, its log4j.configuration URI and its reject file path, one
        // per line. The test expects both files gone after the run and no reject file reported,
        // since that file stayed empty.
        String[] output = execution.getOutputMessage().split("\n");
        assertEquals("{name=world}", output[0]);
        assertFalse("the log4j config is deleted", Files.exists(Path.of(URI.create(output[1]))));
        assertNull(execution.getFileReject());
        assertFalse("the empty reject file is deleted", Files.exists(Path.of(output[2])));
    }

    @Test
    public void executeJobReportsRunsThatFailOrCannotRun() throws Exception {
        // A job id that was never deployed gets no process, so the run reports it is unable to
        // run.
        assertTrue(client.executeJob("never-deployed", Map.of(), Map.of(), null).isUnableToRun());

        // exit 3 makes the run stop with error. The reject file is not empty, so it is handed back
        // to the caller, who deletes it here.
        JobExecution execution = client.executeJob("sample", Map.of("exit", "3", "reject", "bad row"), Map.of(), "");
        assertTrue(execution.isStoppedWithError());
        assertEquals(Integer.valueOf(3), execution.getExitCode());
        assertEquals("exit 3\n", execution.getErrorMessage());
        assertEquals("bad row", Files.readString(execution.getFileReject()));
        Files.delete(execution.getFileReject());

        // an interrupted run leaves no file behind
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        Set<String> files = Set.of(tmp.list());
        // With the interrupt flag set, the client's waiting fails. An IOException is expected, and
        // the temporary directory must list the same names as before.
        Thread.currentThread().interrupt();
        assertThrows(IOException.class, () -> client.executeJob("sample", Map.of(), Map.of(), null));
        assertEquals(files, Set.of(tmp.list()));
    }

    @Test
    public void stopJobKillsTheRunningJob() throws Exception {
        client.stopJob("sample"); // no run tracked: does nothing

        FutureTask<JobExecution> run = new FutureTask<>(
                () -> client.executeJob("sample", Map.of("sleep", "60000"), Map.of(), null));
        new Thread(run).start();
        // The first stopJob may arrive before the run is tracked, so the stop is repeated every
        // 200 ms until the run ends. The killed job exits non-zero, which counts as stopped with
        // error.
        while (!run.isDone()) {
            client.stopJob("sample");
            Thread.sleep(200L);
        }
        assertTrue(run.get().isStoppedWithError());
    }

    @Test
    public void jobLogEventsReachSlf4jWithTheRunsMdc() throws Exception {
        client.executeJob("sample", Map.of("name", "log"), Map.of("flowId", "flow-2"), null);
        awaitLog("INFO sample.job [flow-2  ] Hello log");
    }

    @Test
    public void eventsOfARegisteredRunAreReloggedWithItsMdcAndOthersDropped() throws Exception {
        // putMDC registers run-1 with flowId "registered" at INFO; the path it returns is not
        // needed here and is deleted.
        Files.delete(logServer.putMDC("run-1", Map.of("flowId", "registered"), "INFO"));
        send(event("unknown-run", Level.INFO, "dropped", null),
                event("run-1", Level.FATAL, "fatal", new IllegalStateException("boom")));

        // SLF4J has no FATAL level, so the fatal event is expected back as ERROR with its stack
        // trace.
        awaitLog("ERROR job.logger [registered job's value ] fatal\njava.lang.IllegalStateException: boom\n\tat ");
        assertFalse(LOG.toString().contains("dropped"));
    }

    @Test
    public void aClassOutsideTheAllowListEndsTheConnection() throws Exception {
        Files.delete(logServer.putMDC("run-2", Map.of(), "INFO"));
        // The Date is written first, so the expected IOException closes the connection before the
        // event behind it is read.
        send(new Date(), event("run-2", Level.INFO, "after a date", null));

        awaitLog("Caught java.io.IOException, closing connection");
        assertFalse(LOG.toString().contains("after a date"));
    }
}
