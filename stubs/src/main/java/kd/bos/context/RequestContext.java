/* Stand-in of the host platform, for running the module here. */
package kd.bos.context;

import kd.bos.lang.Lang;

import host.Host;

/** The request of the current run: its user is the run file's "user". */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    /** The address of the client's web context, ending in "/". */
    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }

    public long getCurrUserId() {
        return Host.current().userId();
    }

    public String getUserId() {
        return String.valueOf(Host.current().userId());
    }

    /** The org the user works in: the run file's "user" "orgId". */
    public long getOrgId() {
        return Host.current().orgId();
    }

    /** The id the request's log lines carry: one per run. */
    public String getTraceId() {
        return "run" + System.identityHashCode(Host.current());
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    /** The client the request comes from: the runner's requests come from the web client (a mobile form is told by its view). */
    public String getClient() {
        return "web";
    }
}
