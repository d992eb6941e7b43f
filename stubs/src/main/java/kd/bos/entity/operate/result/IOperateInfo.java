/*
 * Stand-in of the platform's message of an operation about one data entity.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
