/*
 * Stand-in of the platform's toolbar item listener.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    void beforeItemClick(BeforeItemClickEvent evt);

    default void itemClick(ItemClickEvent evt) {
    }
}
