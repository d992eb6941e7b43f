/*
 * Stand-in of the platform's ways to show a form (those the plugins use).
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    Floating
}
