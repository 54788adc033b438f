// Stand-in for the flow controller's API, which the container hands in: only the members this
// bundle implements.
package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.nio.file.Path;

public interface JobExecution {
    String getErrorMessage() throws IOException;

    String getOutputMessage() throws IOException;

    boolean isStoppedWithError();

    boolean isUnableToRun();

    Integer getExitCode();

    Path getFileReject();
}
