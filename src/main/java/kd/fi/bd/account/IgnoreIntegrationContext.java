/*
 * Publishes per-thread settings, an IntegrateSource and the isIgnoreAssistCheck flag, through the
 * static ThreadLocal so code on the same thread can read them; open it in try-with-resources so
 * close() clears it.
 */
package kd.fi.bd.account;

import kd.fi.bd.enums.IntegrateSource;

public class IgnoreIntegrationContext implements AutoCloseable {
    public static final ThreadLocal<IgnoreIntegrationContext> instance = new ThreadLocal<>();
    private IntegrateSource integrateSource;

    public IgnoreIntegrationContext() {
        // Overwrites any context already on this thread, and close removes it rather than
        // restoring the previous one.
        instance.set(this);
    }

    private boolean isIgnoreAssistCheck = false;

    public IntegrateSource getIntegrateSource() {
        return integrateSource;
    }

    public void setIntegrateSource(IntegrateSource integrateSource) {
        this.integrateSource = integrateSource;
    }

    public void setIsIgnoreAssistCheck(boolean isIgnoreAssistCheck) {
        this.isIgnoreAssistCheck = isIgnoreAssistCheck;
    }

    public boolean isIgnoreAssistCheck() {
        return isIgnoreAssistCheck;
    }

    @Override
    public void close() {
        instance.remove();
    }
}
