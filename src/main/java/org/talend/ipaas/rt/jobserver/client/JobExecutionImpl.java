/*
 * Adapts a job-server execution handle to the flow controller's JobExecution view. Messages, exit
 * code and error states are read through to the wrapped handle on each call. The reject-file path
 * is held locally and set after construction.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.nio.file.Path;

import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.remote.jobserver.commons.IJobExecution;

public class JobExecutionImpl implements JobExecution {
    private final IJobExecution jobExecution;

    /**
     * Stays null unless the run wrote rejected rows. The factory sets it after the job ends, and
     * the file then belongs to the caller.
     */
    private Path fileReject;

    public JobExecutionImpl(IJobExecution jobExecution) {
        this.jobExecution = jobExecution;
    }

    @Override
    public String getErrorMessage() throws IOException {
        return jobExecution.getErrorMessage();
    }

    @Override
    public String getOutputMessage() throws IOException {
        return jobExecution.getOutputMessage();
    }

    @Override
    public boolean isStoppedWithError() {
        return jobExecution.getJobState().isStoppedWithError();
    }

    @Override
    public boolean isUnableToRun() {
        return jobExecution.getJobState().isUnableToRun();
    }

    @Override
    public Integer getExitCode() {
        return jobExecution.getExitCode();
    }

    @Override
    public Path getFileReject() {
        return fileReject;
    }

    public void setFileReject(Path fileReject) {
        this.fileReject = fileReject;
    }
}
