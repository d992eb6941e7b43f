/*
 * Stand-in of the platform's entry grid: keeps the user's row selection and focus row between
 * actions, tells hyperlink clicks, and packages the cells of its operation columns for display,
 * letting the package-data listeners lock items per row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Out;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {

    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    /** Selects the row (and puts the focus on it), as the user would. */
    public void selectRows(int row) {
        select(row);
        Out.print("selected " + getKey() + ": " + row);
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows, focusRow);
    }

    /** The host: the user selected these rows, the last one clicked holds the focus. */
    public void select(int... rows) {
        selectedRows = rows.clone();
        focusRow = rows.length == 0 ? -1 : rows[rows.length - 1];
    }

    /** The host: the user clicked the hyperlink of the field in the row. */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(listeners).stream().filter(HyperLinkClickListener.class::isInstance)
            .forEach(listener -> ((HyperLinkClickListener) listener).hyperLinkClick(evt));
    }

    /**
     * The host: packages the row's cell of the operation column with these items; returns the items
     * as shown, a locked one followed by "(locked)".
     */
    public String packageOperationColumn(DynamicObject row, OperationColumn column, List<String> itemKeys) {
        List<OperationColItem> items = itemKeys.stream().map(OperationColItem::new).collect(Collectors.toList());
        PackageDataEvent evt = new PackageDataEvent(column, row, items);
        new ArrayList<>(listeners).stream().filter(PackageDataListener.class::isInstance)
            .forEach(listener -> ((PackageDataListener) listener).packageData(evt));
        return items.stream().map(item -> item.getOperationKey() + (item.isLocked() ? "(locked)" : ""))
            .collect(Collectors.joining(" "));
    }
}
