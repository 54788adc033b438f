// Stand-in for the job server, which can't be had: on two free loopback ports it stores uploads,
// deploys runnable jars in the background, runs them as `java <jvmArgs> -jar <jar> --context_param
// k=v ...`, reports their state, exit code, stdout and stderr, and kills them. It does not switch
// user for runAsUser.
package org.talend.remote.jobserver.server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.talend.remote.jobserver.commons.JobState;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

public class TalendJobServer implements Closeable {
    private final Path dir = Files.createTempDirectory("jobserver");
    private final Map<String, PROCESSING_STATUS> deployments = new ConcurrentHashMap<>();
    private final Map<String, Process> processes = new ConcurrentHashMap<>();
    private final AtomicInteger execIds = new AtomicInteger();
    private final ServerSocket fileServer = serve(this::receiveJob);
    private final ServerSocket commandServer = serve(this::serveCommands);

    private interface Connection {
        void serve(Socket socket) throws Exception;
    }

    public TalendJobServer() throws IOException {
    }

    public int getFilePort() {
        return fileServer.getLocalPort();
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        fileServer.close();
        commandServer.close();
        processes.values().forEach(Process::destroy);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket serve(Connection connection) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try (socket) {
                            connection.serve(socket);
                        } catch (Exception e) {
                            // the client has gone: this connection ends
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server;
    }

    private Path jar(String jobId) {
        return dir.resolve(jobId + ".jar");
    }

    private File file(String execId, String stream) {
        return dir.resolve(execId + "." + stream).toFile();
    }

    private void receiveJob(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Files.copy(in, jar(in.readUTF()), StandardCopyOption.REPLACE_EXISTING);
        socket.getOutputStream().write(0);
    }

    @SuppressWarnings("unchecked")
    private void serveCommands(Socket socket) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        while (true) {
            Object[] request = (Object[]) in.readObject();
            String id = (String) request[1];
            Object answer = null;
            switch ((String) request[0]) {
                case "isDeployed":
                    answer = deployments.getOrDefault(id, PROCESSING_STATUS.FAILED);
                    break;
                case "deploy":
                    deployments.put(id, PROCESSING_STATUS.RUNNING);
                    daemon(() -> deployments.put(id, isRunnableJar(jar(id)) ? PROCESSING_STATUS.ENDED : PROCESSING_STATUS.FAILED));
                    break;
                case "start":
                    answer = start(id, (List<String>) request[2], (Map<String, String>) request[3]);
                    break;
                case "state":
                    answer = state(id);
                    break;
                default:
                    Process process = processes.get(id);
                    if (process != null) {
                        process.destroy();
                    }
            }
            out.writeObject(answer);
            out.flush();
            out.reset();
        }
    }

    private static boolean isRunnableJar(Path jar) {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            return jarFile.getManifest() != null
                    && jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A job that is not deployed, or whose process can't start, gets an id but no process: it is
     * unable to run.
     */
    private String start(String jobId, List<String> jvmArgs, Map<String, String> contextParams) {
        String execId = "exec" + execIds.incrementAndGet();
        if (deployments.get(jobId) == PROCESSING_STATUS.ENDED) {
            List<String> command = new ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(jvmArgs);
            command.add("-jar");
            command.add(jar(jobId).toString());
            contextParams.forEach((key, value) -> {
                command.add("--context_param");
                command.add(key + "=" + value);
            });
            try {
                processes.put(execId, new ProcessBuilder(command)
                        .redirectOutput(file(execId, "out")).redirectError(file(execId, "err")).start());
            } catch (IOException e) {
                // unable to run
            }
        }
        return execId;
    }

    /**
     * State, exit code, output and error of an execution; a killed process ends with a non-zero
     * exit code, so it is stopped with error.
     */
    private Object[] state(String execId) throws IOException {
        Process process = processes.get(execId);
        if (process == null) {
            return new Object[]{JobState.UNABLE_TO_RUN, null, null, null};
        }
        Integer exitCode = process.isAlive() ? null : process.exitValue();
        JobState jobState = exitCode == null ? JobState.RUNNING
                : exitCode == 0 ? JobState.ENDED : JobState.STOPPED_WITH_ERROR;
        return new Object[]{jobState, exitCode,
                new String(Files.readAllBytes(file(execId, "out").toPath())),
                new String(Files.readAllBytes(file(execId, "err").toPath()))};
    }
}
