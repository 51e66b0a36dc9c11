/*
 * Unchecked exception carrying a message and optionally a cause, so callers need not declare it.
 */
package kd.fi.bd.exception;

public class CtsyInvocationException extends RuntimeException {

    /**
     * Instantiates a new Invocation exception.
     *
     * @param message the message
     */
    public CtsyInvocationException(String message) {
        super(message);
    }

    /**
     * Instantiates a new Invocation exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public CtsyInvocationException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause.
        super(message, cause);
    }
}
