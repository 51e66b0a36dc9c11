/*
 * Names of the fibd application: the resource project of the texts its common
 * classes load through ResManager.
 */
package kd.fi.bd.util;

public class FibdApp {

    public static final FibdApp instance = new FibdApp();

    private static final String COMMON_MODULE = "fi-bd-common";

    private FibdApp() {
    }

    /**
     * The resource project of the module's common texts.
     */
    public String commonModule() {
        return COMMON_MODULE;
    }
}
