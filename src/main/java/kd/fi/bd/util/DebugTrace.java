/*
 * The switch for the module's extra trace logging (tree dumps, filter dumps, per-step costs). It
 * is on for the whole process when the system property fi.bd.debugtrace is "true", and can be
 * turned on or off for the current thread alone with set/clear.
 */
package kd.fi.bd.util;

public class DebugTrace {

    public static final String PROPERTY_KEY = "fi.bd.debugtrace";

    private static final ThreadLocal<Boolean> THREAD_SWITCH = new ThreadLocal<>();

    private DebugTrace() {
    }

    public static boolean enable() {
        Boolean threadSwitch = THREAD_SWITCH.get();
        if (threadSwitch != null) {
            return threadSwitch;
        }
        return Boolean.parseBoolean(System.getProperty(PROPERTY_KEY, "false"));
    }

    /**
     * Overrides the process-wide switch on the current thread until clear is called.
     */
    public static void set(boolean enable) {
        THREAD_SWITCH.set(enable);
    }

    public static void clear() {
        THREAD_SWITCH.remove();
    }
}
