// Stand-in for the platform's instance info: the app name from the system property "appName", else "fibd".
package kd.bos.instance;

public final class Instance {
    private Instance() {
    }

    public static String getAppName() {
        return System.getProperty("appName", "fibd");
    }
}
