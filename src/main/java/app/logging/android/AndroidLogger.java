/*
 * Writes to the Android log through Log.println, filtering each call by level, an enabled switch
 * and whether the build counts as debuggable. debuggable starts false and is set only by
 * detectBuildType when autoDetect is on. So setAutoDetect(true) and then detectBuildType(context)
 * must run before logging, or the first filtered call turns the logger off.
 */
package app.logging.android;

import app.logging.core.logger.Logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class AndroidLogger implements Logger {
    public int minLevel = Log.DEBUG;
    public boolean enabled = true;
    public boolean debuggable = false;
    public boolean autoDetect = false;
    public String tag = AndroidLogger.class.getSimpleName();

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
        if ("".equals(tag)) {
            tag = this.tag;
        }
        Log.println(logLevel, tag, msg);
    }

    // Outside a debuggable build the logger switches itself off
    public final boolean shouldLog(int logLevel) {
        // When not debuggable this also writes enabled = false, so the logger stays silent even
        // after debuggable turns true, until setEnabled(true). Otherwise the level must reach
        // minLevel: with DEBUG (3), INFO (4) passes, and after setMinLevel(Log.ERROR) debug and
        // info calls drop.
        return debuggable ? (logLevel >= minLevel && enabled) : (enabled = false);
    }

    public void detectBuildType(Context context) {
        if (autoDetect) {
            debuggable = (context.getApplicationContext().getApplicationInfo().flags &
                    ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // Calls logLine directly, so this line prints whatever the filters say.
            logLine(Log.INFO, "", "Auto detect build type: " + autoDetect + "\n"
                    + "is in debug type: " + debuggable);
        }
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
