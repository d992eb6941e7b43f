/*
 * Stand-in of the platform's ways of showing a form.
 */
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, Floating, MainNewTabPage
}
