/*
 * Stand-in of the platform's business exception: a failure whose message is meant for the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The error code's message with {0}, {1} ... filled from the arguments. */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(java.text.MessageFormat.format(errorCode.getMessage(), args), cause);
    }
}
