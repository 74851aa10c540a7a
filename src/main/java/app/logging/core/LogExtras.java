/*
 * Shared static map whose values LogManager.register appends into device-info text.
 */
package app.logging.core;

import java.util.HashMap;

public class LogExtras {
    public static HashMap<String, Object> extras = new HashMap<>();
}
