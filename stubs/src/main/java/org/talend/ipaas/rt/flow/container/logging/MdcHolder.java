// Stand-in for the flow container's logging API, which the container hands in: only the member
// this bundle implements.
package org.talend.ipaas.rt.flow.container.logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface MdcHolder {
    Path putMDC(String jobRemoteId, Map<String, String> mdc, String logLevel) throws IOException;
}
