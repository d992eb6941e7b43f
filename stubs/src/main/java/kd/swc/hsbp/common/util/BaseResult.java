/*
 * Stand-in of the salary platform's result holder: whether a piece of work succeeded, its data and
 * a message.
 */
package kd.swc.hsbp.common.util;

public class BaseResult<T> {

    private final boolean success;
    private final T data;
    private final String message;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
