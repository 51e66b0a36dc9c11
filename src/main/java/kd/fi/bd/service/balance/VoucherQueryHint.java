/*
 * Carries per-thread query hints: getOrCreate returns the thread's instance, creating and storing
 * one on first call, and close removes it, so using it in try-with-resources keeps a hint from
 * reaching later work on the same thread.
 */
package kd.fi.bd.service.balance;

/**
 *
 * 凭证查询服务的提示，提供了在查询代码的内层提供扩展功能
 *
 *
 */
public class VoucherQueryHint implements AutoCloseable {
    private static final ThreadLocal<VoucherQueryHint> current = new ThreadLocal<>();
    private boolean splitByAccount = false;

    public static VoucherQueryHint getOrCreate() {
        VoucherQueryHint context = current.get();
        if (context == null) {
            context = new VoucherQueryHint();
            current.set(context);
        }

        return context;
    }

    @Override
    public void close() {
        current.remove();
    }

    public void setSplitByAccount(boolean splitByAccount) {
        this.splitByAccount = splitByAccount;
    }

    public boolean isSplitByAccount() {
        return splitByAccount;
    }
}
