/*
 * Stand-in of the platform's message of an operation (an error or a validation message).
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
