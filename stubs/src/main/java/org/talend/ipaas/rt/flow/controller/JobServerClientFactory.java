// Stand-in for the flow controller's API, which the container hands in: only the member this
// bundle implements.
package org.talend.ipaas.rt.flow.controller;

public interface JobServerClientFactory {
    JobServerClient create();
}
