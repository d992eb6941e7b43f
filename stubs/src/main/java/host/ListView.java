/*
 * Stand-in of the platform's list view: a form (with its own fields, if its metadata has any) that
 * lists the records of an entity ("billFormId" of its metadata, else the form's own number).
 * Loading the list fires setFilter on the list plugins and queries the store with their filters;
 * the rows shown are printed, and the user selects among them.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final List<Object> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter showParameter, List<String> pluginClasses) {
        super(showParameter, pluginClasses);
        String billFormId = Metadata.form(showParameter.getFormId()).getString("billFormId");
        showParameter.setBillFormId(billFormId == null ? showParameter.getFormId() : billFormId);
    }

    @Override
    public void open(Object pkId) {
        super.open(null);
        refresh();
    }

    /** Loads the list again: the plugins' filters, then the matching records of the store. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(this, filters);
        plugins().stream().filter(AbstractListPlugin.class::isInstance)
            .forEach(plugin -> ((AbstractListPlugin) plugin).setFilter(event));
        String entity = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        List<DynamicObject> records = Store.query(entity, filters.toArray(new QFilter[0]));
        rows.clear();
        Out.print("list " + entity + ": " + records.size() + " rows");
        for (DynamicObject record : records) {
            Out.print("row " + rows.size() + ": id=" + record.getPkValue() + record.values().keySet().stream()
                .filter(field -> !"id".equals(field))
                .map(field -> " " + field + "=" + Runner.format(record.get(field))).collect(Collectors.joining()));
            rows.add(record.getPkValue());
        }
    }

    /** The user selects these rows of the list. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(index)));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        Out.print("selection cleared");
    }
}
