// Stand-in for the platform's TCC phase response: what a phase answers (nothing is read from it here).
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
