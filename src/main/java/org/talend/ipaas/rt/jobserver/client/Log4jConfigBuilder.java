/*
 * Writes a per-job log4j properties file from a classpath template, filling in the log server
 * port, job id and level. The template is loaded once, at class initialisation, with the loopback
 * host already substituted.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;

public final class Log4jConfigBuilder {

    private static final String LOG4J_CONFIG_TEMPLATE = createTemplate("templates/log4j.properties");

    /**
     * On POSIX file systems new files get mode rw-r--r--. Elsewhere no attributes are passed,
     * because an unsupported attribute would make createTempFile throw.
     */
    private static final FileAttribute<?>[] FILE_ATTRIBUTES = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
            ? new FileAttribute[]{PosixFilePermissions.asFileAttribute(EnumSet.of(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.OTHERS_READ))}
            : new FileAttribute[0];


    private Log4jConfigBuilder() {
    }

    public static Path buildLog4jConfig(int logServerPort, String jobRemoteId, String jobLogLevel) throws IOException {
        // The job id is only the temp-file prefix, so each call yields a distinct file that the
        // caller must delete.
        Path log4jConfigFile = Files.createTempFile(jobRemoteId, "_log4j.properties", FILE_ATTRIBUTES);

        String result = LOG4J_CONFIG_TEMPLATE
                .replace("${serverPort}", Integer.toString(logServerPort))
                .replace("${jobRemoteId}", jobRemoteId)
                .replace("${jobLogLevel}", jobLogLevel);

        // getBytes encodes with the platform default charset.
        Files.write(log4jConfigFile, result.getBytes());

        return log4jConfigFile;
    }

    private static String createTemplate(String location) {
        try (InputStream tmplStrm = Log4jConfigBuilder.class.getClassLoader().getResourceAsStream(location)) {
            // If the resource is absent, the stream is null and reading it throws. Any failure
            // here aborts class initialisation.
            return new String(tmplStrm.readAllBytes()).replace("${serverHost}", InetAddress.getLoopbackAddress().getHostAddress());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
