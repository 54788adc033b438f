// Stand-in for the job server's client library, which can't be had: the state of one execution.
package org.talend.remote.jobserver.commons;

public enum JobState {
    RUNNING, ENDED, STOPPED_WITH_ERROR, UNABLE_TO_RUN;

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isStoppedWithError() {
        return this == STOPPED_WITH_ERROR;
    }

    public boolean isUnableToRun() {
        return this == UNABLE_TO_RUN;
    }
}
