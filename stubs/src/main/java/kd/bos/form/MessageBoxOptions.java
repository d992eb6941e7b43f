/*
 * Stand-in of the platform's buttons of a message box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
