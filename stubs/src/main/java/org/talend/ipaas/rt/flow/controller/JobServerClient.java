// Stand-in for the flow controller's API, which the container hands in: only the members this
// bundle implements.
package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface JobServerClient {
    boolean isJobDeployed(String jobRemoteId) throws IOException;

    void deployJob(String jobRemoteId, String projectName, String jobName, String checksum, InputStream job)
            throws IOException;

    JobExecution executeJob(String jobRemoteId, Map<String, String> contextParameters, Map<String, String> mdc,
                            String runAsUser) throws IOException;

    void stopJob(String jobRemoteId) throws IOException;
}
