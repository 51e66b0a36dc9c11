// Stand-in for the platform's mutex factory: hands out the in-process share-lock table.
package kd.bos.mutex;

public final class MutexFactory {
    private MutexFactory() {
    }

    public static ShareLock createSharkLock(LockType type) {
        return ShareLock.INSTANCE;
    }
}
