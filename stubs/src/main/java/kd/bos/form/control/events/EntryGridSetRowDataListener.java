/*
 * Stand-in of the platform's listener of values pasted into a grid.
 */
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {

    void entryGridSetRowData(EntryGridSetRowDataEvent event);
}
