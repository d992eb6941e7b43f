/*
 * Stand-in of the platform's listener of a grid showing a page of rows.
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent event);
}
