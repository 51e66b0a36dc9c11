/*
 * Holds per-thread in-memory-computing state: a version id, a debug flag, and an index-to-id map
 * that is filled only in debug mode. getOrCreate lazily binds one instance to the current thread
 * and close unbinds it. Use it with try-with-resources, or a reused thread keeps the old instance
 * and its values.
 */
package kd.fi.bd.interfaces.service.account.imc;

import java.util.HashMap;
import java.util.Map;

public class IMCContext implements AutoCloseable {

    private static final ThreadLocal<IMCContext> current = new ThreadLocal<>();
    private long versionId = 0;
    private boolean isDebugMode = false;
    private final Map<Integer,Long> idx2ID = new HashMap<>(0);

    public static IMCContext getOrCreate() {
        IMCContext imcContext = current.get();
        if (imcContext == null) {
            imcContext = new IMCContext();
            current.set(imcContext);
        }
        return imcContext;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    @Override
    public void close() {
        // Only the thread binding is removed; a caller still holding this instance keeps its
        // version id and map, and the next getOrCreate on this thread builds a fresh one.
        current.remove();
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }


    public Map<Integer,Long> getIdx2ID() {
        return idx2ID;
    }

    /**
     * Outside debug mode the pair is dropped, so getIdx2ID stays empty unless setDebugMode(true)
     * ran first on this instance.
     */
    public void putIdxForDebug(int idx ,Long id) {
        if (isDebugMode()) {
            this.idx2ID.put(idx,id);
        }
    }
}
