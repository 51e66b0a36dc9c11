// Stand-in for the platform's finance string helpers: null-safe empty and blank checks.
package kd.bos.ext.fi.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
