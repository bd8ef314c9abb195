/* Stand-in of the host platform, for running the module here. */
package kd.bos.logging;

public interface Log {
    void error(String message);
}
