/*
 * Logs to logcat only when isDebugBuild is true, enabled holds, and the level is at least
 * minLevel. detectBuildType sets isDebugBuild from the app's debuggable flag, but only when
 * autoDetect is on, so it must run before logging.
 */
package app.log.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.log.core.Logger;

public class AndroidLogger implements Logger {
    public int minLevel = Log.DEBUG;
    public boolean enabled = true;
    public boolean autoDetect = false;
    public boolean isDebugBuild = false;
    public String tag = AndroidLogger.class.getSimpleName();

    public final synchronized void printLog(int priority, String tag, String msg) {
        // An empty tag falls back to this.tag, the class's simple name.
        Log.println(priority, "".equals(tag) ? this.tag : tag, msg);
    }

    @Override
    public void debug(String message) {
        if (isLoggable(Log.DEBUG)) {
            printLog(Log.DEBUG, "", message);
        }
    }

    public void info(String message) {
        if (isLoggable(Log.INFO)) {
            printLog(Log.INFO, "", message);
        }
    }

    // Outside a debug build logging is switched off for good
    public final boolean isLoggable(int logLevel) {
        // Any check made while isDebugBuild is false clears enabled. Setting isDebugBuild later
        // therefore prints nothing until setEnabled(true) is called again.
        if (!isDebugBuild) enabled = false;
        else if (logLevel >= this.minLevel) {
            return enabled;
        }
        return false;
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

    public void detectBuildType(final Context context) {
        if (autoDetect) {
            isDebugBuild = (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // This message calls printLog directly and skips isLoggable, so it is printed whatever
            // the build type.
            printLog(Log.INFO, "", "Auto detect build type: " + this.autoDetect
                    + "\nis in debug type: " + isDebugBuild);
        }
    }
}
