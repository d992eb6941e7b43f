/*
 * Stand-in of the platform's panels of a split container.
 */
package kd.bos.form.control;

public enum SplitDirection {
    left,
    right
}
