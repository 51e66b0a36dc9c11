// Stand-in for the platform's app helper: system properties of this JVM.
package kd.bos.ext.fi.util;

public final class AppHelper {
    private AppHelper() {
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
