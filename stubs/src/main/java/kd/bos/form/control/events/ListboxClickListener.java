/*
 * Stand-in of the platform's listbox click listener.
 */
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent evt);
}
