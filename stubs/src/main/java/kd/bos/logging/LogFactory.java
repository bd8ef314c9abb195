/* Stand-in of the host platform, for running the module here. */
package kd.bos.logging;

import host.Host;

/** Log lines go to the current run, which prints them. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> Host.current().log("ERROR " + type.getSimpleName() + ": " + message);
    }
}
