// Stand-in for the platform's thread-local factory: a plain new ThreadLocal.
package kd.bos.util;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
