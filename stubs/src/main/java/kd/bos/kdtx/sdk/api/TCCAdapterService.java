// Stand-in for the platform's TCC participant base: the three phases TCCGlobalSession calls; a participant overrides them.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {

    public void Try(Object param) throws Exception {
    }

    public DtxResponse confirm(Object param, Object context) throws Exception {
        return null;
    }

    public void cancel(Object param) throws Exception {
    }
}
