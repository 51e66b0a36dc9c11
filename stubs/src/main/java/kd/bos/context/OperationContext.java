// Stand-in for the platform's operation context: one per thread, a plain holder the callers pass along.
package kd.bos.context;

import java.io.Serializable;

public class OperationContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    public static OperationContext get() {
        OperationContext oc = CURRENT.get();
        if (oc == null) {
            oc = new OperationContext();
            CURRENT.set(oc);
        }
        return oc;
    }
}
