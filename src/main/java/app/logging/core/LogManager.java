/*
 * Keeps a static, name-keyed registry of loggers and fans each debug, info or error call out to
 * every registered one. Before that, a global check requires logging to be on and the message to
 * be non-null. A static block registers a HolderLogger under defaultName when the class loads.
 * Each logger still applies its own filters, and HashMap iteration gives no fixed order between
 * them.
 */
package app.logging.core;

import app.logging.core.engine.LogEngine;
import app.logging.core.holder.DefaultEngineHolder;
import app.logging.core.logger.HolderLogger;
import app.logging.core.logger.Logger;

import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LogManager {
    public static HashMap<String, Logger> loggers = new HashMap<>();
    public static boolean enabled = true;
    public static String defaultName = "DefaultController";

    // Register The Default Controller
    static {
        loggers.put(defaultName, new HolderLogger(new DefaultEngineHolder(new LogEngine())));
    }

    /**
     * Register a Logger in (HashMap<String, Logger> loggers) unless it is already registered
     *
     * @param logDeviceInfo auto send device info after registered
     */
    public static void register(String loggerName, Logger logger, boolean logDeviceInfo) {
        // Skips a logger instance already held under any name. A different logger under an
        // existing name replaces the old one, including the default.
        if (!loggers.containsValue(logger)) {
            loggers.put(loggerName, logger);
        } else {
            return;
        }

        if (logDeviceInfo) {
            StringBuilder extras = new StringBuilder();
            for (Map.Entry<String, Object> entry : LogExtras.extras.entrySet()) {
                // Only the values are appended, back to back with no separator, and the keys are
                // not shown.
                extras.append(entry.getValue());
            }

            final String deviceInfo =
                    "Brand: " + Build.BRAND + "\n" +
                    "CPU: " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n" +
                    "Device: " + Build.DEVICE + "\n" +
                    "Manufacturer: " + Build.MANUFACTURER + "\n" +
                    "Model: " + Build.MODEL + "\n" +
                    "Hardware: " + Build.HARDWARE + "\n" +
                    "OS: " + Build.VERSION.SDK_INT + "\n" +
                    extras +
                    "CGLog Version code: 2\n" +
                    "CGLog Version name: 1.2.0\n" +
                    "CGLog Build type: release\n";
            // The device text goes only to the newly registered logger, not to the others.
            logger.info(deviceInfo);
        }
    }

    public static Logger getDefaultLogger() {
        // Returns whatever is stored under defaultName, or null if nothing is.
        return loggers.get(defaultName);
    }

    public static void debug(final String tag, final String msg) {
        if (!isLoggable(msg)) {
            return;
        }

        for (Logger logger : loggers.values()) {
            logger.debug(tag, msg);
        }
    }

    /**
     * False when the global switch is off or the message is null. Each logger then makes its own
     * decision.
     */
    public static boolean isLoggable(String msg) {
        if (!enabled) {
            return false;
        } else {
            return msg != null;
        }
    }

    public static void debug(String msg) {
        if (!isLoggable(msg)) {
            return;
        }

        for (Logger logger : loggers.values()) {
            logger.debug(msg);
        }
    }

    public static void error(String msg) {
        if (!isLoggable(msg)) {
            return;
        }

        for (Logger logger : loggers.values()) {
            logger.error(msg);
        }
    }

    public static void info(String msg) {
        if (!isLoggable(msg)) {
            return;
        }

        for (Logger logger : loggers.values()) {
            logger.info(msg);
        }
    }
}
