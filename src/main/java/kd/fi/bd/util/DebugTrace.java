/*
 * The switch for the module's extra trace logging (tree dumps, filter dumps, per-step costs). It
 * is on when the system property fi.bd.debugtrace is "true".
 */
package kd.fi.bd.util;

public class DebugTrace {

    public static final String PROPERTY_KEY = "fi.bd.debugtrace";

    private DebugTrace() {
    }

    public static boolean enable() {
        return Boolean.parseBoolean(System.getProperty(PROPERTY_KEY, "false"));
    }
}
