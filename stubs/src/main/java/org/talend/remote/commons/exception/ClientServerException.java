// Stand-in for the job server's client library, which can't be had: only what this bundle calls.
package org.talend.remote.commons.exception;

public class ClientServerException extends Exception {
    public ClientServerException(Throwable cause) {
        super(cause);
    }
}
