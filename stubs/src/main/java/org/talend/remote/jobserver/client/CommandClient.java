// Stand-in for the job server's client library, which can't be had: sends commands to the job
// server's command port over one connection, one request at a time, with only the members this
// bundle calls.
package org.talend.remote.jobserver.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JobState;
import org.talend.remote.jobserver.commons.JobsManager;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

public class CommandClient {
    private final InetAddress address;
    private final int port;
    private final JobsManager jobsManager;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    public CommandClient(InetAddress address, int port, Object unused, JobsManager jobsManager) {
        this.address = address;
        this.port = port;
        this.jobsManager = jobsManager;
    }

    public void connect(boolean unused) throws ClientServerException {
        try {
            Socket socket = new Socket(address, port);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    public StatusAnswer requestJobIsDeployed(String jobId) throws ClientServerException {
        return new StatusAnswer((PROCESSING_STATUS) request("isDeployed", jobId));
    }

    public void requestDeployJob(String jobId) throws ClientServerException {
        request("deploy", jobId);
    }

    /**
     * The stand-in server does not switch user, and the log level is in the job's log4j config:
     * the command parameters are not sent.
     */
    public String requestStartJob(String jobId, List<String> jvmArgs, Map<String, String> cmdParams,
                                  Map<String, String> contextParams) throws ClientServerException {
        String execId = (String) request("start", jobId, jvmArgs, contextParams);
        jobsManager.addJobExecution(execId, new Execution(execId));
        return execId;
    }

    /**
     * Also refreshes the execution's state, exit code, output and error.
     */
    public JobState requestJobExecutionState(IJobExecution jobExecution) throws ClientServerException {
        Execution execution = (Execution) jobExecution;
        execution.state = (Object[]) request("state", execution.execId);
        return execution.getJobState();
    }

    public void requestKillJob(IJobExecution jobExecution) throws ClientServerException {
        request("kill", ((Execution) jobExecution).execId);
    }

    private synchronized Object request(Object... request) throws ClientServerException {
        try {
            out.writeObject(request);
            out.flush();
            out.reset();
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ClientServerException(e);
        }
    }

    public static final class StatusAnswer {
        private final PROCESSING_STATUS status;

        StatusAnswer(PROCESSING_STATUS status) {
            this.status = status;
        }

        public PROCESSING_STATUS getStatus() {
            return status;
        }
    }

    /**
     * The state is what the server answered last: job state, exit code, output and error.
     */
    private static final class Execution implements IJobExecution {
        private final String execId;
        private Object[] state = {JobState.RUNNING, null, null, null};

        Execution(String execId) {
            this.execId = execId;
        }

        @Override
        public JobState getJobState() {
            return (JobState) state[0];
        }

        @Override
        public Integer getExitCode() {
            return (Integer) state[1];
        }

        @Override
        public String getOutputMessage() {
            return (String) state[2];
        }

        @Override
        public String getErrorMessage() {
            return (String) state[3];
        }
    }
}
