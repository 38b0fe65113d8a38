/*
 * Prints timestamped error, info and debug lines to standard error, filtered by one static level:
 * a line shows only when the level is at least that line's threshold.
 */
package Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console log. Errors and info show from mode 3, debug from mode 4.
 */
public class Log {

    /**
     * The default 3 shows errors and info but not debug. setDebugMode(4) adds debug lines, and any
     * value below 3 silences every line and stack trace.
     */
    private static int debugMode = 3;

    public static void setDebugMode(int mode) {
        debugMode = mode;
    }

    public static void e(String message) {
        e(message, null);
    }

    public static void e(String message, Throwable t) {
        print(3, "ERROR", message);
        if (t != null && debugMode >= 3) {
            t.printStackTrace();
        }
    }

    public static void i(String message) {
        print(3, "INFO", message);
    }

    public static void d(String message) {
        print(4, "DEBUG", message);
    }

    private static void print(int mode, String level, String message) {
        if (debugMode >= mode) {
            // A formatter is built per call because SimpleDateFormat keeps mutable state and must
            // not be shared between threads.
            System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
        }
    }
}
