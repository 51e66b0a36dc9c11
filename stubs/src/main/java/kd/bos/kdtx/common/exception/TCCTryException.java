// Stand-in for the platform's TCC Try failure: raised by TCCGlobalSession when a participant's Try (or the global lock) fails; the cause is the participant's exception.
package kd.bos.kdtx.common.exception;

public class TCCTryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TCCTryException(String message, Throwable cause) {
        super(message, cause);
    }
}
