// Stand-in for the platform's distributed-transaction context: one per thread, holding the current global transaction id (xid).
package kd.bos.context;

public class KdtxRequestContext {
    private static final ThreadLocal<KdtxRequestContext> CURRENT = new ThreadLocal<>();

    private String xid;

    public static KdtxRequestContext get() {
        KdtxRequestContext c = CURRENT.get();
        if (c == null) {
            c = new KdtxRequestContext();
            CURRENT.set(c);
        }
        return c;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
