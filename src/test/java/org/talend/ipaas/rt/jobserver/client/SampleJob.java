/*
 * Test job run in its own JVM by the job server through java -jar; jar packs just this class and a
 * manifest into a runnable jar.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * The tests' sample job, run by the stand-in job server from the jar that {@link #jar} makes. It
 * prints its context parameters, its log4j config and its reject file, one a line, and logs
 * "Hello <name>". The context parameter "reject" is written to the reject file, "sleep" is a
 * pause in milliseconds and "exit" the exit code, which is also printed on stderr.
 */
public class SampleJob {

    public static void main(String[] args) throws Exception {
        Map<String, String> context = new TreeMap<>();
        // The server passes each parameter as "--context_param k=v" after the jar, so the values
        // sit at odd indices. For example, "--context_param name=world --context_param exit=3"
        // gives {exit=3, name=world}.
        for (int i = 1; i < args.length; i += 2) {
            String[] param = args[i].split("=", 2);
            context.put(param[0], param[1]);
        }
        // The TreeMap prints keys sorted, as in {colour=blue, name=world}, whatever order they
        // came in.
        System.out.println(context);
        System.out.println(System.getProperty("log4j.configuration"));
        System.out.println(System.getProperty("ipaas.reject.file"));
        Logger.getLogger("sample.job").info("Hello " + context.get("name"));
        if (context.containsKey("reject")) {
            Files.writeString(Path.of(System.getProperty("ipaas.reject.file")), context.get("reject"));
        }
        Thread.sleep(Long.parseLong(context.getOrDefault("sleep", "0")));
        int exitCode = Integer.parseInt(context.getOrDefault("exit", "0"));
        System.err.println("exit " + exitCode);
        // System.exit makes exitCode the process's exit value, which is what the server reports.
        System.exit(exitCode);
    }

    /**
     * Makes the runnable jar of this job in dir, with log4j on its Class-Path.
     */
    static Path jar(Path dir) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, SampleJob.class.getName());
        // java -jar ignores -cp, so log4j reaches the job only through this Class-Path entry: the
        // location log4j was loaded from in this JVM.
        attributes.put(Attributes.Name.CLASS_PATH, Logger.class.getProtectionDomain().getCodeSource().getLocation().toString());
        // The class file's resource name, such as
        // org/talend/ipaas/rt/jobserver/client/SampleJob.class; it is the jar's only entry besides
        // the manifest.
        String entry = SampleJob.class.getName().replace('.', '/') + ".class";
        Path jar = dir.resolve("sample-job.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream in = SampleJob.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar;
    }
}
