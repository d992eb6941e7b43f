/*
 * Stand-in of the platform's proxy to the client of a view: calls a method of a control in the
 * browser.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String controlKey, String methodName, Object... args);
}
