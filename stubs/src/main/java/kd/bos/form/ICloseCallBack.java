/*
 * Stand-in of the platform's listener of child forms closing (the form plugin base hears it).
 */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
