// Stand-in for the platform's licence check result: never a licence; only the refusal message.
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String msg;

    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return false;
    }

    public String getMsg() {
        return msg;
    }
}
