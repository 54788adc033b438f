// Stand-in for the job server's client library, which can't be had: uploads one job to the job
// server's file port, with only the members this bundle calls.
package org.talend.remote.jobserver.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.talend.remote.commons.exception.ClientServerException;

public class JobSenderClient {
    private final InetAddress address;
    private final int port;
    private final InputStream job;
    private Socket socket;

    public JobSenderClient(InetAddress address, int port, InputStream job, boolean unused, Object unused2,
                           Object unused3) {
        this.address = address;
        this.port = port;
        this.job = job;
    }

    public void connect(boolean unused) throws ClientServerException {
        try {
            socket = new Socket(address, port);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    /**
     * Sends the header, of which the stand-in server keeps the job id, then the job's bytes.
     */
    public void sendJob(String jobId, String jobRemoteId, String projectName, String jobName, String checksum)
            throws ClientServerException {
        try {
            new DataOutputStream(socket.getOutputStream()).writeUTF(jobId);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
        sendFile(true);
    }

    /**
     * Sends the job's bytes and waits until the server has stored them, on a new thread when
     * useNewThread is true.
     */
    public synchronized void sendFile(boolean useNewThread) throws ClientServerException {
        if (useNewThread) {
            new Thread(() -> {
                try {
                    sendFile(false);
                } catch (ClientServerException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            return;
        }
        try {
            job.transferTo(socket.getOutputStream());
            socket.shutdownOutput();
            socket.getInputStream().read();
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
