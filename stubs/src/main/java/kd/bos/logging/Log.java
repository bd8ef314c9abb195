/* Stand-in of the host platform, for running the module here. */
package kd.bos.logging;

/** A logger: errors go to the run's log; the stand-in logs at error level only. */
public interface Log {
    void error(String message);

    default void error(String message, Throwable cause) {
        error(message + ": " + cause);
    }

    default void error(String message, Object arg) {
        error(message + ": " + arg);
    }

    default void error(String message, Object arg, Object other) {
        error(message + ": " + arg + ": " + other);
    }

    default void warn(String message) {
    }
    default void warn(String message, Object arg) {
    }

    default boolean isInfoEnabled() {
        return false;
    }

    default void info(String message, Object... args) {
    }
}
