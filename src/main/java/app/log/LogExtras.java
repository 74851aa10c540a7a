/*
 * Holds values appended, without separators, to LoggerRegistry's device dump.
 */
package app.log;

import java.util.HashMap;

public class LogExtras {
    public static HashMap<String, Object> values = new HashMap<>();
}
