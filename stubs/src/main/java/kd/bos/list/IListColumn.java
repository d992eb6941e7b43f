/*
 * Stand-in of the platform's column of a list: the field it shows.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    /** Whether the list shows the column (the user's column scheme may hide it). */
    boolean isVisible();

    void setVisible(boolean visible);
}
