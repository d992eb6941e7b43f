/*
 * Stand-in of the platform's show parameter of mobile (H5) forms.
 */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
