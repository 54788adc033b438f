/*
 * Receives serialized log4j events from jobs over a loopback socket and re-logs them through SLF4J
 * with the caller's MDC attached. putMDC stores a job's MDC and returns a config pointing at this
 * server's port, so it must run after run has bound the socket; before that, port is 0. run
 * accepts connections until stopped and hands each one to a pooled thread that reads events until
 * the stream ends. The first event on a connection that carries a known application id claims that
 * job's MDC, which is then merged into every later event.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.rt.flow.container.logging.MdcHolder;

public class LogSocketServer implements Runnable, MdcHolder {
    private static final Logger LOG = LoggerFactory.getLogger(LogSocketServer.class);

    private static final String MDC_APP = "application";

    /**
     * These are the only class names readObject may resolve. Any other class raises
     * InvalidClassException, which the IOException handler catches, ending the connection.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "org.apache.log4j.spi.LoggingEvent",
            "org.apache.log4j.spi.ThrowableInformation",
            "org.apache.log4j.spi.LocationInfo",
            "java.util.Hashtable",
            "java.lang.String",
            "[Ljava.lang.String;",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Byte",
            "java.lang.Character",
            "java.lang.Short",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double"));

    /**
     * Checks each class descriptor against the allow list before any loading takes place.
     */
    private static ObjectInputStream createEventInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!ALLOWED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in log event stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Stays 0 until run binds the socket; putMDC reads it, so a config built earlier names port 0.
     */
    volatile int port;

    private volatile ServerSocket serverSocket;
    private volatile boolean stopFlag;

    /**
     * Holds one MDC per job remote id. putMDC stores it, and the first connection that logs for
     * that id removes it, so each registration serves one connection.
     */
    private final ConcurrentMap<String, Map<String, String>> mdcHolder = new ConcurrentHashMap<>();

    /**
     * Runs the accept loop and one task per client connection.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public Path putMDC(String jobRemoteId, Map<String, String> mdc, String logLevel) throws IOException {
        mdcHolder.put(jobRemoteId, mdc);
        return Log4jConfigBuilder.buildLog4jConfig(port, jobRemoteId, logLevel);
    }

    public void start() {
        executor.execute(this);
    }

    public void stop() {
        // Closing the socket makes the blocked accept throw, which ends run through its outer
        // catch; shutdownNow then interrupts the connection tasks.
        stopFlag = true;
        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.info("Exception while stop the log server", e);
            }
        }
        executor.shutdownNow();
    }

    @Override
    public void run() {
        try {
            // jobs log to the loopback address only
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = serverSocket.getLocalPort();
            LOG.info("LogSocketServer is starting, Listening on port {}", port);

            while (!stopFlag) {
                LOG.info("Waiting to accept a new client");
                // Blocks until a job connects; once stop closes the socket, this throws.
                Socket socket = serverSocket.accept();
                LOG.info("Starting new socket node");

                executor.execute(() -> {
                    Map<String, String> executionMDC = null;
                    Logger logger = null;
                    // The socket and the stream are closed when the task ends, on every exit path.
                    try (Socket s = socket;
                         ObjectInputStream ois = createEventInputStream(new BufferedInputStream(s.getInputStream()))) {
                        // Reads until the peer closes, which surfaces as EOFException, the normal
                        // end of a connection.
                        while (true) {
                            Object obj = ois.readObject();
                            if (!(obj instanceof LoggingEvent)) {
                                LOG.warn("Received object of class {} which is not Logging Event", obj.getClass());
                                continue;
                            }
                            LoggingEvent event = (LoggingEvent) obj;

                            // Events are skipped until one carries a known application id. From
                            // then on, the MDC and a logger named after that event's logger name
                            // are fixed for the rest of the connection.
                            if (null == executionMDC) {
                                String jobRemoteId = event.getProperty(MDC_APP);
                                if (jobRemoteId == null) {
                                    LOG.warn("Received event which doesn't have {} parameter. Ignoring...", MDC_APP);
                                    continue;
                                }

                                executionMDC = mdcHolder.remove(jobRemoteId);
                                if (null == executionMDC) {
                                    LOG.warn("Received log4j event for unknown job {}", jobRemoteId);
                                    continue;
                                }
                                logger = LoggerFactory.getLogger(event.getLoggerName());
                            }

                            // For example, executionMDC {a=1} and event properties {application=J,
                            // a=2, b=3} give {a=1, b=3}. The caller's values win, and the
                            // application key is never copied.
                            Map<String, String> mdc = new HashMap<>(executionMDC);
                            for (Map.Entry<?, ?> mdcEl : ((Set<Map.Entry<?, ?>>) event.getProperties().entrySet())) {
                                if (!MDC_APP.equals(mdcEl.getKey())) {
                                    mdc.putIfAbsent(String.valueOf(mdcEl.getKey()), String.valueOf(mdcEl.getValue()));
                                }
                            }
                            // The thread's whole MDC is replaced for each event, so values from an
                            // earlier event or connection on this pooled thread do not carry over.
                            MDC.setContextMap(mdc);

                            addToContainerLog(event, logger);
                        }
                    } catch (EOFException e) {
                        LOG.info("All events are received, closing connection");
                    } catch (SocketException e) {
                        //ignore
                    } catch (InterruptedIOException e) {
                        // The interrupt flag is restored so that the pool thread still sees the
                        // interrupt.
                        Thread.currentThread().interrupt();
                        LOG.info("Caught java.io.InterruptedIOException, closing connection", e);
                    } catch (IOException e) {
                        LOG.info("Caught java.io.IOException, closing connection", e);
                    } catch (Exception e) {
                        LOG.error("Unexpected exception, closing connection", e);
                    }
                });
            }
        } catch (Exception e) {
            // Reached when binding fails or when stop closes the socket during accept; either way,
            // no further connections are accepted.
            LOG.warn("Exception during log4j event processing", e);
        }
        LOG.info("LogSocketServer is stopped");
    }

    /**
     * Appends the job's stack-trace lines to the message, since the target logger receives only a
     * string.
     */
    private static void addToContainerLog(LoggingEvent event, Logger logger) {
        Level logLevel = event.getLevel();
        String msg = String.valueOf(event.getMessage());
        // For example, the message "boom" with trace lines "E: x" and "at y" becomes "boom\nE:
        // x\nat y".
        if (event.getThrowableStrRep() != null) {
            StringBuilder strBld = new StringBuilder(msg);
            for (String str : event.getThrowableStrRep()) {
                strBld.append('\n').append(str);
            }
            msg = strBld.toString();
        }
        // Levels are compared by identity with log4j's constants. FATAL has no SLF4J level, so it
        // maps to error, and anything unmatched, including null, goes to info with a warning.
        if (logLevel == Level.INFO) {
            logger.info(msg);
        } else if (logLevel == Level.WARN) {
            logger.warn(msg);
        } else if (logLevel == Level.ERROR) {
            logger.error(msg);
        } else if (logLevel == Level.FATAL) {
            logger.error(msg);
        } else if (logLevel == Level.DEBUG) {
            logger.debug(msg);
        } else if (logLevel == Level.TRACE) {
            logger.trace(msg);
        } else {
            LOG.warn("Received an event with unknown level {}, logging as INFO", logLevel);
            logger.info(msg);
        }
    }
}
