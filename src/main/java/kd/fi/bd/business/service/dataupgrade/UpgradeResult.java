/*
 * Outcome of one upgrade service run: success (true unless a step sets it false) and a message
 * that carries the error text of a failed run.
 */
package kd.fi.bd.business.service.dataupgrade;

import java.io.Serializable;

public class UpgradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;

    /** An unsuccessful result carrying the message. */
    public static UpgradeResult failed(String message) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
