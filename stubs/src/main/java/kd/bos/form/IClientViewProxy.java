/*
 * Stand-in of the platform's proxy to the client of a view: calls a method of a control in the
 * browser, sets a client-side property of a control, and tells the state of an entry grid.
 */
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {

    void invokeControlMethod(String controlKey, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    EntryState getEntryState(String entryKey);
}
