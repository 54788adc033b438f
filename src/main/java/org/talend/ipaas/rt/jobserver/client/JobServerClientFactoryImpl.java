/*
 * Serves as both the factory and the single shared client, because create returns this instance.
 * Every caller therefore shares one lazily opened command connection, one job manager and one map
 * of running executions. Deploying first streams the job archive over the send port, then requests
 * deployment and polls every 200 ms until the status leaves RUNNING. Executing starts the job with
 * a per-run log4j config and reject file, then polls until it stops; meanwhile stopJob can find
 * the execution. Both ports are read from the OSGi configuration the first time either one is
 * needed.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.logging.MdcHolder;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.ipaas.rt.flow.controller.JobServerClientFactory;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JobsManager;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

public class JobServerClientFactoryImpl implements JobServerClientFactory, JobServerClient {

    private static final Logger LOG = LoggerFactory.getLogger(JobServerClientFactoryImpl.class);

    /**
     * Given to the CommandClient when it is built; executeJob looks up the handle for a returned
     * exec id here.
     */
    final JobsManager jobsManager = new JobsManager();

    private MdcHolder mdcHolder;

    private ConfigurationAdmin configurationAdmin;

    /**
     * Used twice per run: once for the generated log4j config and once as the log4jLevel command
     * parameter.
     */
    private String jobLogLevel;

    private Integer sendPort;
    private Integer commandPort;

    private CommandClient commandClient;

    /**
     * Keyed by job remote id and filled only while executeJob is polling, so it holds at most one
     * execution per id.
     */
    private final Map<String, IJobExecution> jobExecutions = new ConcurrentHashMap<>();

    public void setMdcHolder(MdcHolder mdcHolder) {
        this.mdcHolder = mdcHolder;
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void setJobLogLevel(String jobLogLevel) {
        this.jobLogLevel = jobLogLevel;
    }

    @Override
    public JobServerClient create() {
        return this;
    }

    @Override
    public boolean isJobDeployed(String jobRemoteId) throws IOException {
        try {
            // Only ENDED counts as deployed; RUNNING, FAILED or any other status yields false.
            return PROCESSING_STATUS.ENDED == getCommandClient().requestJobIsDeployed(jobRemoteId).getStatus();
        } catch (ClientServerException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void deployJob(String jobRemoteId, String projectName, String jobName, String checksum, InputStream job)
            throws IOException {
        LOG.info("Send job {}", jobRemoteId);
        JobSenderClient client = null;
        try {
            // The override always passes false to the parent, so the upload runs on the calling
            // thread whatever flag a caller gives.
            client = new JobSenderClient(InetAddress.getLoopbackAddress(), getSendPort(), job, false, null, null) {
                @Override
                public synchronized void sendFile(boolean useNewThread) throws ClientServerException {
                    // sync call
                    super.sendFile(false);
                }
            };
            client.connect(false);
            client.sendJob(jobRemoteId, jobRemoteId, projectName, jobName, checksum);
        } catch (ClientServerException e) {
            throw new IOException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // Reached only after the sender is closed; the deploy request goes separately over the
        // command connection.
        LOG.info("Deploy job {}", jobRemoteId);
        try {
            getCommandClient().requestDeployJob(jobRemoteId);

            PROCESSING_STATUS processingStatus;
            // Has no timeout. The loop ends on the first status other than RUNNING, and only
            // FAILED is turned into an error.
            while (PROCESSING_STATUS.RUNNING == (processingStatus = getCommandClient().requestJobIsDeployed(jobRemoteId).getStatus())) {
                Thread.sleep(200L);
            }
            if (processingStatus == PROCESSING_STATUS.FAILED) {
                throw new IOException("Failed to deploy job " + jobRemoteId);
            }
            LOG.info("Job {} deploy status is {}", jobRemoteId, processingStatus);
        } catch (ClientServerException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public JobExecution executeJob(String jobRemoteId, Map<String, String> contextParameters, Map<String, String> mdc,
                                   String runAsUser) throws IOException {
        // The MdcHolder returns a log4j config path for this run, and the finally block deletes
        // that file on every outcome.
        Path log4jConfigFile = mdcHolder.putMDC(jobRemoteId, mdc, jobLogLevel);
        Path fileReject = null;
        try {
            Map<String, String> cmdParams = new HashMap<>();
            cmdParams.put("log4jLevel", jobLogLevel);
            // A null or empty runAsUser leaves the parameter out entirely.
            if (null != runAsUser && !runAsUser.isEmpty()) {
                cmdParams.put("runAsUser", runAsUser);
            }
            // Empty temp file passed to the job as ipaas.reject.file. If it is still empty after
            // the run, or the run fails, it is deleted; otherwise its path goes to the caller, who
            // then owns the file.
            fileReject = Files.createTempFile(null, null);
            // The JVM arguments point the job's log4j at the generated config as a URL and pass
            // the reject file path.
            String execId = getCommandClient().requestStartJob(
                    jobRemoteId,
                    Arrays.asList(
                            "-Dlog4j.configuration=" + log4jConfigFile.toUri().toURL(),
                            "-Dipaas.reject.file=" + fileReject
                    ),
                    cmdParams, contextParameters
            );
            IJobExecution jobExecution = jobsManager.getJobExecution(execId);
            // Published before polling so that stopJob, called from another thread, can find and
            // kill this execution.
            jobExecutions.put(jobRemoteId, jobExecution);
            // Polls every 200 ms, with no timeout, until the server reports the execution is no
            // longer running.
            while (getCommandClient().requestJobExecutionState(jobExecution).isRunning()) {
                Thread.sleep(200L);
            }

            JobExecutionImpl jobExecutionImpl = new JobExecutionImpl(jobExecution);
            // A job that rejected nothing leaves a 0-byte file, which is deleted here. A non-empty
            // file is handed over, and fileReject is nulled so the finally block keeps it.
            if (Files.size(fileReject) > 0L) {
                jobExecutionImpl.setFileReject(fileReject);
                fileReject = null;
            } else {
                Files.delete(fileReject);
            }

            return jobExecutionImpl;
        } catch (ClientServerException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            // Runs on success and failure. After it, stopJob no longer sees the execution, a
            // reject file not handed over is removed, and the log4j config is deleted.
            jobExecutions.remove(jobRemoteId);
            if (null != fileReject) {
                Files.deleteIfExists(fileReject);
            }
            Files.delete(log4jConfigFile);
        }
    }

    @Override
    public void stopJob(String jobRemoteId) throws IOException {
        // Unknown or finished ids are silently ignored, since an entry exists only while
        // executeJob polls.
        IJobExecution jobExecution = jobExecutions.get(jobRemoteId);
        if (null != jobExecution) {
            try {
                getCommandClient().requestKillJob(jobExecution);
            } catch (ClientServerException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Created and connected on the first call, then reused for every later request. The method is
     * synchronized so that concurrent first calls build only one client.
     */
    synchronized CommandClient getCommandClient() throws ClientServerException, IOException {
        if (null == commandClient) {
            commandClient = new CommandClient(InetAddress.getLoopbackAddress(), getCommandPort(), null, jobsManager);
            commandClient.connect(false);
        }

        return commandClient;
    }

    /**
     * The first call to either port getter runs initPorts, which fills both ports at once.
     */
    private int getSendPort() throws IOException {
        if (null == sendPort) {
            initPorts();
        }
        return sendPort;
    }

    private int getCommandPort() throws IOException {
        if (null == commandPort) {
            initPorts();
        }
        return commandPort;
    }

    /**
     * Reads both ports from this configuration PID. A missing key throws NullPointerException, and
     * a non-numeric value throws NumberFormatException.
     */
    private void initPorts() throws IOException {
        Dictionary<String, Object> properties = configurationAdmin
                .getConfiguration("org.talend.remote.jobserver.server", null)
                .getProperties();
        sendPort = Integer.parseInt(properties.get("org.talend.remote.jobserver.server.TalendJobServer.FILE_SERVER_PORT").toString());
        commandPort = Integer.parseInt(properties.get("org.talend.remote.jobserver.server.TalendJobServer.COMMAND_SERVER_PORT").toString());
    }
}
