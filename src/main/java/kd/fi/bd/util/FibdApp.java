/*
 * Names of the fibd application: its app number and the resource project of the texts its common
 * classes load through ResManager.
 */
package kd.fi.bd.util;

public class FibdApp {

    public static final FibdApp instance = new FibdApp();

    private static final String APP_ID = "fibd";

    private static final String COMMON_MODULE = "fi-bd-common";

    private FibdApp() {
    }

    public String appId() {
        return APP_ID;
    }

    /**
     * The resource project of the module's common texts.
     */
    public String commonModule() {
        return COMMON_MODULE;
    }
}
