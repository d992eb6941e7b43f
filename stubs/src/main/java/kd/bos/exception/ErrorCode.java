/*
 * Stand-in of the platform's error code: a code and its message ({0}, {1} ... filled from the
 * exception's arguments).
 */
package kd.bos.exception;

public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
