/*
 * Deprecated logcat logger with only level and enabled checks and no build-type gate.
 * LoggerRegistry installs one by default. printLog locks the instance and doPrintLog then locks
 * delegate, so delegate must be non-null.
 */
package app.log.core;

import android.util.Log;

import app.log.delegate.AbstractLogDelegate;

@Deprecated
public class DefaultLogger implements Logger {
    public int minLevel = Log.DEBUG;
    public boolean enabled = true;
    public String tag = DefaultLogger.class.getSimpleName();
    public AbstractLogDelegate delegate;

    public DefaultLogger(AbstractLogDelegate delegate) {
        this.delegate = delegate;
    }

    public final synchronized void printLog(int logLevel, String tag, String msg) {
        // An empty tag becomes the class's simple name. A null tag throws here.
        doPrintLog(logLevel, tag.equals("") ? this.tag : tag, msg);
    }

    @Override
    public void debug(String message) {
        if (isLoggable(Log.DEBUG)) {
            printLog(Log.DEBUG, "", message);
        }
    }

    public final boolean isLoggable(int logLevel) {
        return logLevel >= this.minLevel && enabled;
    }

    public void doPrintLog(int priority, String tag, String msg) {
        synchronized (delegate) {
            Log.println(priority, tag, msg);
        }
    }

    @Override
    public void error(String message) {
        if (isLoggable(Log.ERROR)) {
            printLog(Log.ERROR, "", message);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
