// Stand-in for the job server's client library, which can't be had: a deployment's status.
package org.talend.remote.jobserver.commons.message;

public enum PROCESSING_STATUS {
    RUNNING, ENDED, FAILED
}
