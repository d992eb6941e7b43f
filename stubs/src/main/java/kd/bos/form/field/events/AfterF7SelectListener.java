/*
 * Stand-in of the platform's listener of a base-data picker after the user picked.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
}
