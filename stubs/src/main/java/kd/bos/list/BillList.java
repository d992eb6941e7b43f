/*
 * Stand-in of the platform's list control of a list view: it shows the view's records and selection.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void refresh() {
        ((host.ListView) getView()).refresh();
    }

    /** The id of the row the user last clicked. */
    public Object getFocusRowPkId() {
        return ((host.ListView) getView()).getFocusRowPkId();
    }
}
