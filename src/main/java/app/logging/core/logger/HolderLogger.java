/*
 * Logs to the Android log like AndroidLogger, but it filters on a disabled flag instead of the
 * build type. It writes through an engine holder that is locked for each line. It is the default
 * logger that LogManager registers.
 */
package app.logging.core.logger;

import app.logging.core.holder.BaseEngineHolder;
import app.logging.core.holder.DefaultEngineHolder;

import android.util.Log;

import java.util.Objects;

/**
 * Write the log in logcat
 *
 */
@Deprecated
public class HolderLogger implements Logger {
    public BaseEngineHolder engineHolder;
    public int minLevel = Log.DEBUG;
    public boolean enabled = true;
    public boolean disabled = false;
    public String tag = HolderLogger.class.getSimpleName();

    public HolderLogger(BaseEngineHolder engineHolder) {
        this.engineHolder = engineHolder;
    }

    @Override
    public void debug(String tag, String msg) {
        if (shouldLog(Log.DEBUG)) {
            logLine(Log.DEBUG, tag, msg);
        }
    }

    @Override
    public void error(String tag, String msg) {
        if (shouldLog(Log.ERROR)) {
            logLine(Log.ERROR, tag, msg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void debug(String msg) {
        if (shouldLog(Log.DEBUG)) {
            logLine(Log.DEBUG, "", msg);
        }
    }

    @Override
    public void error(String msg) {
        if (shouldLog(Log.ERROR)) {
            logLine(Log.ERROR, "", msg);
        }
    }

    @Override
    public void info(String msg) {
        if (shouldLog(Log.INFO)) {
            logLine(Log.INFO, "", msg);
        }
    }

    /**
     * Output a line to the log, using the default tag when none is given.
     */
    public final synchronized void logLine(int logLevel, String tag, String msg) {
        // Unlike AndroidLogger, a null tag throws here.
        tag = tag.equals("") ? this.tag : tag;
        printLine(logLevel, tag, msg);
    }

    public final boolean shouldLog(int logLevel) {
        // A true disabled forces enabled to false and drops the call. Otherwise the level must
        // reach minLevel and enabled must hold.
        return disabled ? (enabled = false) : (logLevel >= minLevel && enabled);
    }

    public void printLine(int level, String tag, String msg) {
        // A holder of any other BaseEngineHolder subclass throws on this cast, and a null engine
        // throws below before anything is printed. Each line is written while holding the locks on
        // both this logger and the holder.
        DefaultEngineHolder holder = (DefaultEngineHolder) engineHolder;
        synchronized (holder) {
            Objects.requireNonNull(holder.engine);
            Log.println(level, tag, msg);
        }
    }
}
