// Stand-in for the platform's base runtime exception: an error code and its formatted message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (args == null || args.length == 0) {
            return msg;
        }
        if (msg == null || !msg.contains("%")) {
            StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
            for (Object arg : args) {
                sb.append(sb.length() == 0 ? "" : " ").append(arg);
            }
            return sb.toString();
        }
        try {
            return String.format(msg, args);
        } catch (java.util.IllegalFormatException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
