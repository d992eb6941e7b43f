/*
 * Stand-in of the platform's entry grid: keeps the user's row selection and focus row between
 * actions, tells hyperlink clicks, and packages the cells of its operation columns for display,
 * letting the package-data listeners lock items per row. It holds its column editors, keeps the
 * column settings (hidden, frozen), and shows the rows of its entry a page at a time when split into
 * pages, telling its bind-data listeners which rows each shown page holds.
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
import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import java.util.Map;
import kd.bos.dataentity.Tuple;

public class EntryGrid extends Container {

    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private String entryKey;
    private boolean splitPage;
    private int pageRow;
    private final List<GridConfigurationRow> gridConfiguration = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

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

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        bindDataListeners.clear();
        setRowDataListeners.clear();
    }

    /** The column editors: those built into the grid, else the view's editor of each field of its entry. */
    public List<Control> getControls() {
        if (!getItems().isEmpty()) {
            return getItems();
        }
        List<Control> controls = new ArrayList<>();
        DynamicProperty entry = getView().getModel().getDataEntityType().getProperty(getEntryKey());
        entry.getItemType().getProperties().forEach(field -> controls.add(getView().getControl(field.getName())));
        return controls;
    }

    /** The client formats the cells of these fields of the row anew; the host shows no cells. */
    public void updateCellFmt(List<String> fieldKeys, int rowIndex) {
    }

    /** Ends the set-up of a grid built at run time: its column editors join its view. */
    public void endInit() {
        getItems().forEach(item -> item.setView(getView()));
    }

    /** The column settings, hidden and frozen, that the grid applies. */
    public List<GridConfigurationRow> getGridConfigurationRows() {
        return gridConfiguration;
    }

    public void setGridConfigurationRows(Collection<GridConfigurationRow> rows) {
        gridConfiguration.clear();
        gridConfiguration.addAll(rows);
    }

    /** Formats the grid's amounts of the field in the currency (its sign and precision). */
    public void setFmtInfo(kd.bos.dataentity.metadata.IDataEntityProperty property, DynamicObject currency) {
        Out.print("format " + getKey() + " " + property.getName() + ": " + (currency == null ? null : currency.getPkValue()));
    }

    /** The host: whether a plugin of this user action listens to the pages this grid shows. */
    public boolean hasDataBindListeners() {
        return !bindDataListeners.isEmpty();
    }

    /**
     * The host: shows the first page of the entry's rows (all of them when not split into pages)
     * and tells the bind-data listeners which rows it holds.
     */
    public void bindData() {
        DynamicObjectCollection entry = getView().getModel().getEntryEntity(getEntryKey());
        int end = splitPage && pageRow > 0 ? Math.min(pageRow, entry.size()) : entry.size();
        List<RowDataEntity> rows = new ArrayList<>();
        for (int index = 0; index < end; index++) {
            rows.add(new RowDataEntity(index, entry.get(index)));
        }
        Out.print("page " + getKey() + ": rows " + rows.size() + " of " + entry.size());
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, rows);
        new ArrayList<>(bindDataListeners).forEach(listener -> listener.entryGridBindData(event));
    }

    /**
     * The host: values are pasted into the grid (column -> (row, value) pairs); the set-row-data
     * listeners see them before they are applied and may change the lists.
     */
    public void setRowData(Map<String, List<Tuple<Integer, Object>>> values) {
        EntryGridSetRowDataEvent event = new EntryGridSetRowDataEvent(this, values);
        new ArrayList<>(setRowDataListeners).forEach(listener -> listener.entryGridSetRowData(event));
    }
}
