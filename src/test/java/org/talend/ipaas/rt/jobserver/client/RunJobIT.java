/*
 * Runs example/RunJob.java as a source-file program in a child JVM on the sample jar, with two
 * context parameters and stderr merged into stdout. It asserts a clean exit, exit code 0, the
 * sorted context map and a job log line carrying the run's flow and run ids.
 */
package org.talend.ipaas.rt.jobserver.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

/**
 * Runs the README's example, which starts the packaged bundle in Felix, on the sample job.
 */
public class RunJobIT {

    @Test
    public void theExampleRunsAJobThroughTheStartedBundle() throws Exception {
        Process example = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/example/*", "-Dlog4j.configuration=file:example/log4j.properties",
                "example/RunJob.java", SampleJob.jar(Path.of("target")).toString(), "name=world", "colour=blue")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can't block on a full pipe.
        String output = new String(example.getInputStream().readAllBytes());
        assertEquals(output, 0, example.waitFor());
        assertTrue(output, output.contains("exit code: 0,"));
        assertTrue(output, output.contains("{colour=blue, name=world}"));
        assertTrue(output, output.contains("INFO  sample.job [flow=example-flow run=run-1] Hello world"));
    }
}
