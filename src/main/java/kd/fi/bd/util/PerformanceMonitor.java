/*
 * Times the work it is given: watch runs the supplier and, when it took at least the threshold
 * (in seconds), logs a warning with the cost, the context (an SQL builder, a filter...) and the
 * caller's stack; with trace logging on, every watched call is logged. parseFullCallSource turns a
 * throwable made at a call site into the chain of module frames that led there.
 */
package kd.fi.bd.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerformanceMonitor {

    private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

    /**
     * Frames of these packages are the ones worth reading in a call source.
     */
    private static final String MODULE_PACKAGE = "kd.fi.";

    private PerformanceMonitor() {
    }

    public static <T> T watch(Supplier<T> supplier, int thresholdSeconds, Object context) {
        long tick = System.currentTimeMillis();
        try {
            return supplier.get();
        } finally {
            long cost = System.currentTimeMillis() - tick;
            if (cost >= thresholdSeconds * 1000L) {
                LOG.warn("PerformanceMonitor slow call, cost: {}ms, threshold: {}s, context: {}, callsource: {}",
                        cost, thresholdSeconds, context, parseFullCallSource(new Throwable()));
            } else if (DebugTrace.enable()) {
                LOG.info("PerformanceMonitor call cost: {}ms, context: {}", cost, context);
            }
        }
    }

    /**
     * The frames of the module in the throwable's stack, innermost first, as
     * "Class.method:line" joined by " <- ". The frames of this class are left out. When no frame
     * belongs to the module, the whole stack is given.
     */
    public static String parseFullCallSource(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StackTraceElement[] stack = throwable.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stack) {
            if (e.getClassName().startsWith(MODULE_PACKAGE) && !e.getClassName().equals(PerformanceMonitor.class.getName())) {
                appendFrame(sb, e);
            }
        }
        if (sb.length() == 0) {
            for (StackTraceElement e : stack) {
                appendFrame(sb, e);
            }
        }
        return sb.toString();
    }

    private static void appendFrame(StringBuilder sb, StackTraceElement e) {
        if (sb.length() > 0) {
            sb.append(" <- ");
        }
        String className = e.getClassName();
        sb.append(className.substring(className.lastIndexOf('.') + 1)).append('.').append(e.getMethodName())
                .append(':').append(e.getLineNumber());
    }
}
