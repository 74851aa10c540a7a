/*
 * Contract every registered logger meets: debug and error output plus an on/off switch.
 */
package app.log.core;

public interface Logger {
    void debug(String message);

    void error(String message);

    void setEnabled(boolean enabled);
}
