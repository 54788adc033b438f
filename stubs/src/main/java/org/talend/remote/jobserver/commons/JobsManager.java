// Stand-in for the job server's client library, which can't be had: the executions started
// through a CommandClient, by execution id.
package org.talend.remote.jobserver.commons;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobsManager {
    private final Map<String, IJobExecution> jobExecutions = new ConcurrentHashMap<>();

    public void addJobExecution(String execId, IJobExecution jobExecution) {
        jobExecutions.put(execId, jobExecution);
    }

    public IJobExecution getJobExecution(String execId) {
        return jobExecutions.get(execId);
    }
}
