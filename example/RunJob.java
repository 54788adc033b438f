/*
 * Starts an OSGi framework found through ServiceLoader, installs and starts the bundle jars under
 * target, then runs one job through the services those bundles register. The two ports of a local
 * TalendJobServer go through ConfigurationAdmin into the configuration with PID
 * org.talend.remote.jobserver.server. A JobServerClient made by the registered
 * JobServerClientFactory then deploys the jar named by the first argument and runs it with the
 * remaining key=value arguments. The server is closed and the framework stopped whatever happens.
 */
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.ipaas.rt.flow.controller.JobServerClientFactory;
import org.talend.remote.jobserver.server.TalendJobServer;

/**
 * The README's example: the container's and the flow controller's part, and no more.
 */
public class RunJob {

    public static void main(String[] args) throws Exception {
        // The storage is a fresh temporary directory, cleaned on first init, so no earlier bundle
        // cache is reused. The extra system packages are exported from this JVM's class path, so
        // bundles that import them share the classes main uses. That sharing is what lets the
        // services be cast to ConfigurationAdmin and JobServerClientFactory here.
        Framework felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0,"
                        + "org.talend.ipaas.rt.flow.container.logging,org.talend.ipaas.rt.flow.controller,"
                        + "org.talend.remote.commons.exception,org.talend.remote.jobserver.client,"
                        + "org.talend.remote.jobserver.commons,org.talend.remote.jobserver.commons.message"));
        // init rather than start gives a bundle context, so every jar is installed before anything
        // resolves.
        felix.init();
        BundleContext context = felix.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        // Each pair is a directory and a glob; a missing directory makes newDirectoryStream throw.
        for (String[] glob : new String[][]{{"target/bundles", "*.jar"}, {"target", "jobserver-client-*.jar"}}) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of(glob[0]), glob[1])) {
                for (Path jar : jars) {
                    bundles.add(context.installBundle(jar.toUri().toString()));
                }
            }
        }
        felix.start();
        for (Bundle bundle : bundles) {
            // Fragments attach to a host and can't be started; starting one throws a
            // BundleException.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }

        try (TalendJobServer jobServer = new TalendJobServer()) {
            service(context, ConfigurationAdmin.class).getConfiguration("org.talend.remote.jobserver.server", null)
                    .update(new Hashtable<>(Map.of(
                            "org.talend.remote.jobserver.server.TalendJobServer.FILE_SERVER_PORT", jobServer.getFilePort(),
                            "org.talend.remote.jobserver.server.TalendJobServer.COMMAND_SERVER_PORT", jobServer.getCommandPort())));
            JobServerClient client = service(context, JobServerClientFactory.class).create();

            System.out.println("deployed before: " + client.isJobDeployed("example"));
            try (InputStream job = Files.newInputStream(Path.of(args[0]))) {
                client.deployJob("example", "example", args[0], "", job);
            }
            Map<String, String> contextParameters = new TreeMap<>();
            for (int i = 1; i < args.length; i++) {
                // The limit of 2 splits at the first '=' only, so "a=b=c" gives key a and value
                // "b=c". An argument without '=' has no param[1] and throws, and a repeated key
                // keeps its last value.
                String[] param = args[i].split("=", 2);
                contextParameters.put(param[0], param[1]);
            }
            JobExecution execution = client.executeJob("example", contextParameters,
                    Map.of("flowId", "example-flow", "runId", "run-1"), null);
            System.out.println("exit code: " + execution.getExitCode()
                    + ", stopped with error: " + execution.isStoppedWithError()
                    + ", unable to run: " + execution.isUnableToRun());
            System.out.println("output:\n" + execution.getOutputMessage());
            System.out.println("error:\n" + execution.getErrorMessage());
            System.out.println("reject file: " + execution.getFileReject());
        } finally {
            felix.stop();
            felix.waitForStop(10000L);
        }
    }

    /**
     * Blocks up to ten seconds for the first service of the type. A timeout gives null, which
     * requireNonNull turns into a NullPointerException naming the type.
     */
    private static <T> T service(BundleContext context, Class<T> type) throws InterruptedException {
        ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
        tracker.open();
        return Objects.requireNonNull(tracker.waitForService(10000L), "No service " + type.getName());
    }
}
