// Stand-in for the job server's client library, which can't be had: what the client knows of one
// execution since its last state request.
package org.talend.remote.jobserver.commons;

public interface IJobExecution {
    String getErrorMessage();

    String getOutputMessage();

    JobState getJobState();

    Integer getExitCode();
}
