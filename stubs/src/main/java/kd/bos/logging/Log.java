/*
 * Stand-in of the platform's logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Throwable cause);

    void error(String message, Object... args);

    void error(Throwable cause);

    /** "{}" in the message is filled from the argument. */
    void error(String message, Object arg);
}
