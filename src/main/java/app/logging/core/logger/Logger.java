/*
 * Six operations: tagged and untagged debug and error, untagged info, and an enable switch.
 */
package app.logging.core.logger;

public interface Logger {
    void debug(String tag, String msg);

    void error(String tag, String msg);

    void debug(String msg);

    void info(String msg);

    void error(String msg);

    void setEnabled(boolean enabled);
}
