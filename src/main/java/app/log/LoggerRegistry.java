/*
 * Fans debug and error messages out to every registered logger, keyed by name. A DefaultLogger is
 * placed under defaultName when the class loads. The global enabled flag and a null check stop a
 * message before any logger sees it, and each logger then applies its own filters.
 */
package app.log;

import android.os.Build;

import app.log.android.AndroidLogger;
import app.log.backend.LogBackend;
import app.log.core.DefaultLogger;
import app.log.core.Logger;
import app.log.delegate.LogDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LoggerRegistry {
    public static HashMap<String, Logger> loggers = new HashMap<>();
    private static List<Boolean> delegations = new ArrayList<>();
    public static String defaultName = "DefaultController";
    public static boolean enabled = true;

    static {
        loggers.put(defaultName, new DefaultLogger(new LogDelegate(new LogBackend())));
    }

    public static void register(final String name, final Logger logger, final boolean logDeviceInfo) {
        // The same logger instance is never added twice, even under another name. A new logger
        // under a name already in use replaces the old entry.
        if (!loggers.containsValue(logger)) {
            loggers.put(name, logger);
            if (logDeviceInfo && logger instanceof AndroidLogger) {
                StringBuilder extras = new StringBuilder();
                Iterator it = LogExtras.values.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // Values are joined with no separator, in HashMap order, so each value must
                    // carry its own line break.
                    extras.append(pair.getValue());
                }
                // Dump device information once the logger is registered
                ((AndroidLogger) logger).info("Brand: " + Build.BRAND + "\n"
                        + "CPU: " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n"
                        + "Device: " + Build.DEVICE + "\n"
                        + "Manufacturer: " + Build.MANUFACTURER + "\n"
                        + "Model: " + Build.MODEL + "\n"
                        + "Hardware: " + Build.HARDWARE + "\n"
                        + "OS: " + Build.VERSION.SDK_INT + "\n"
                        + extras
                        + "CGLog Version code: 2\n"
                        + "CGLog Version name: 1.2.0\n"
                        + "CGLog Build type: release\n");
            }
        }
    }

    public static void broadcastDebug(String message) {
        boolean loggable = enabled && Objects.nonNull(message);
        if (!loggable) return;
        loggers.values().forEach(logger -> logger.debug(message));
    }

    public static void broadcastError(String message) {
        boolean loggable = enabled && Objects.nonNull(message);
        if (!loggable) return;
        loggers.values().forEach(logger -> logger.error(message));
    }
}
