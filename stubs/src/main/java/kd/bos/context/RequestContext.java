/* Stand-in of the host platform, for running the module here. */
package kd.bos.context;

import host.Host;

/** The request of the current run: its user is the run file's "user". */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.current().userId();
    }

    public String getUserId() {
        return String.valueOf(Host.current().userId());
    }
}
