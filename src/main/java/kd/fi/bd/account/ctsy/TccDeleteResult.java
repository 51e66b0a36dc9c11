/*
 * Outcome of a cross-tenant account version delete: whether the version is gone, the id of the
 * distributed transaction (to look up its log), and on failure the kind of error and its message.
 */
package kd.fi.bd.account.ctsy;

public class TccDeleteResult {

    public enum ErrorType {
        // A tenant's step refused the delete; the message is the business reason.
        BIZ_EXCEPTION,
        // No step refused, yet the version is still there.
        SYSTEM_EXCEPTION
    }

    private final boolean success;
    private final String xid;
    private final ErrorType errorType;
    private final String message;

    private TccDeleteResult(boolean success, String xid, ErrorType errorType, String message) {
        this.success = success;
        this.xid = xid;
        this.errorType = errorType;
        this.message = message;
    }

    public static TccDeleteResult success(String xid) {
        return new TccDeleteResult(true, xid, null, null);
    }

    public static TccDeleteResult fail(String xid, ErrorType errorType, String message) {
        return new TccDeleteResult(false, xid, errorType, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getXid() {
        return xid;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "TccDeleteResult{success=" + success + ", xid=" + xid + ", errorType=" + errorType + ", message=" + message + '}';
    }
}
