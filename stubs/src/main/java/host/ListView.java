/*
 * Stand-in of the platform's list view: a form (with its own fields, if its metadata has any) that
 * lists the records of an entity ("billFormId" of its metadata, else the form's own number).
 * Its metadata may also name the list's columns ("columns": [[field path, caption]]), the common
 * filter columns of its filter panel ("filters": [[field, [combo values]]], no values for a
 * base-data path such as "stdscm.name") and the list's own fixed filters ("listFilters":
 * [[field, compare, value]]).
 * Binding the list builds the filter panel (filterContainerInit, then filterColumnSetFilter for
 * the choices of each base-data column), the columns (those the current user hid in his column
 * scheme, "hiddencolumns" of his bos_user record as "<list form>/<field>", start hidden; then
 * beforeCreateListColumns), then loads the rows: setFilter on the plugins with the fixed filters
 * and the panel's default values, the store's matching records in the order asked (limited, when
 * the show parameter names a property in "listPermProKey", to the administrative organisations the
 * user may see for the form's permission item: custom params customHREntityNumber and
 * customHRPermItemId), then the rows
 * are packaged (beforePackageData once for the page, packageData for each shown column of each
 * row; a value a plugin sets is printed in the row). Columns, filter choices and rows are
 * printed, and the user selects among the rows, clicks a link or opens a filter field's picker.
 * Operations act on the selected rows: refresh loads the list again, submit, unsubmit and audit
 * run on the stored records (OperationServiceHelper), exportlistbyselectfields writes the rows to
 * a workbook under target/files (then afterExportFile, then the download), others are printed
 * ("done: <key> [ids] {option}"). The operation plugins that the listed entity's metadata names
 * for an operation work on the selected stored records, which are stored again after them.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class ListView extends FormView implements IListView, kd.bos.mvc.list.ListView {

    private final List<Object> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private Object focusRowPkId;

    public ListView(ListShowParameter showParameter, List<String> pluginClasses) {
        super(showParameter, pluginClasses);
        String billFormId = Metadata.form(showParameter.getFormId()).getString("billFormId");
        showParameter.setBillFormId(billFormId == null ? showParameter.getFormId() : billFormId);
        if (showParameter.getCaption() == null) {
            showParameter.setCaption(Metadata.form(showParameter.getFormId()).getString("caption"));
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins().stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast)
            .collect(Collectors.toList());
    }

    private JSONObject meta() {
        return Metadata.form(getFormShowParameter().getFormId());
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    protected void bindData() {
        JSONArray filters = meta().getJSONArray("filters");
        if (filters != null) {
            filters.forEach(each -> {
                CommonFilterColumn column = new CommonFilterColumn(((JSONArray) each).getString(0));
                ((JSONArray) each).getJSONArray(1).forEach(value -> column.getComboItems().add(new ComboItem(String.valueOf(value))));
                filterColumns.add(column);
            });
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
            listPlugins().forEach(plugin -> plugin.filterContainerInit(args));
            filterColumns.forEach(this::printFilterColumn);
        }
        JSONArray declared = meta().getJSONArray("columns");
        if (declared != null) {
            declared.forEach(each -> columns.add(new ListColumn(((JSONArray) each).getString(0), ((JSONArray) each).getString(1))));
            DynamicObject user = Session.user();
            List<?> hidden = user == null ? null : (List<?>) user.get("hiddencolumns");
            if (hidden != null) {
                columns.forEach(column -> column.setVisible(!hidden.contains(getFormShowParameter().getFormId() + "/"
                    + column.getListFieldKey())));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
            Out.print("columns: " + columns.stream().filter(IListColumn::isVisible).map(IListColumn::getListFieldKey)
                .collect(Collectors.joining(",")));
        }
        refresh();
    }

    /** Shows the list again: its rows are loaded anew. */
    @Override
    public void updateView() {
        super.updateView();
        refresh();
    }

    /**
     * A combo column prints its items and default values; a base-data column the values it offers
     * of the path's field ("stdscm.name": the names), and its default values when it has some.
     */
    private void printFilterColumn(FilterColumn column) {
        String field = column.getFieldName();
        String refEntity = refEntity(field);
        if (refEntity == null) {
            Out.print("filter " + field + ": " + ((CommonFilterColumn) column).getComboItems() + " default "
                + column.getDefaultValues());
            return;
        }
        SetFilterEvent event = new SetFilterEvent(this, field, new ArrayList<>());
        listPlugins().forEach(plugin -> plugin.filterColumnSetFilter(event));
        Out.print("filter " + field + ": " + Store.query(refEntity, event.getQFilters().toArray(new QFilter[0])).stream()
            .map(record -> record.getString(field.substring(field.indexOf('.') + 1))).collect(Collectors.toList())
            + (column.getDefaultValues().isEmpty() ? "" : " default " + column.getDefaultValues()));
    }

    /** The entity that a base-data path of the listed entity ("stdscm.name") points at, or null. */
    private String refEntity(String fieldPath) {
        int dot = fieldPath.indexOf('.');
        DynamicProperty property = dot < 0 ? null : Metadata.type(getEntityId()).getProperty(fieldPath.substring(0, dot));
        return property == null ? null : property.getRefEntity();
    }

    /** Loads the list again: the plugins' filters, then the matching records of the store. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        JSONArray listFilters = meta().getJSONArray("listFilters");
        if (listFilters != null) {
            listFilters.forEach(each -> {
                JSONArray filter = (JSONArray) each;
                Object value = filter.get(2) instanceof JSONArray ? new LinkedHashSet<>((JSONArray) filter.get(2)) : filter.get(2);
                filters.add(new QFilter(filter.getString(0), filter.getString(1), value));
            });
        }
        filterColumns.stream().filter(column -> !column.getDefaultValues().isEmpty())
            .forEach(column -> filters.add(new QFilter(column.getFieldName(), "in", new LinkedHashSet<>(column.getDefaultValues()))));
        SetFilterEvent event = new SetFilterEvent(this, filters);
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        String entity = getEntityId();
        String permProKey = getFormShowParameter().getCustomParam("listPermProKey");
        if (permProKey != null) {
            String permEntity = getFormShowParameter().getCustomParam("customHREntityNumber");
            Set<Long> adminOrgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(meta().getString("app"),
                permEntity == null ? entity : permEntity, getFormShowParameter().getCustomParam("customHRPermItemId"), permProKey);
            if (adminOrgs != null) {
                filters.add(new QFilter(permProKey, "in", adminOrgs));
            }
        }
        List<DynamicObject> records = Store.query(entity, filters.toArray(new QFilter[0]));
        if (event.getOrderBy() != null) {
            records.sort(order(event.getOrderBy()));
        }
        rows.clear();
        Out.print("list " + entity + ": " + records.size() + " rows");
        DynamicObjectCollection page = new DynamicObjectCollection(Metadata.type(entity));
        page.addAll(records);
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this, page);
        listPlugins().forEach(plugin -> plugin.beforePackageData(beforePackage));
        for (DynamicObject record : records) {
            Map<String, Object> shown = new LinkedHashMap<>(record.values());
            shown.remove("id");
            shown.putAll(packageRow(record));
            Out.print("row " + rows.size() + ": id=" + record.getPkValue() + shown.entrySet().stream()
                .map(cell -> " " + cell.getKey() + "=" + Runner.format(cell.getValue())).collect(Collectors.joining()));
            rows.add(record.getPkValue());
        }
    }

    /** Packages each shown column of the row: the values plugins set, by column. */
    private Map<String, Object> packageRow(DynamicObject record) {
        Map<String, Object> packaged = new LinkedHashMap<>();
        columns.stream().filter(IListColumn::isVisible).forEach(column -> {
            String key = column.getListFieldKey();
            PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(key) { }, record, record.get(key));
            listPlugins().forEach(plugin -> plugin.packageData(event));
            if (event.isFormatValueSet()) {
                packaged.put(key, event.getFormatValue());
            }
        });
        return packaged;
    }

    /** "a asc, b.c desc": by each path in turn, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = (left, right) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byPath = Comparator.comparing(record -> (Comparable) record.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byPath.reversed() : byPath);
        }
        return comparator;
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
    protected ListSelectedRowCollection listSelectedData() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        Out.print("selection cleared");
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user clicks the link in this column of this row: unless a plugin cancels, the record opens. */
    public void clickLink(String field, int row) {
        focusRowPkId = rows.get(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), field, row,
            new ListSelectedRow(focusRowPkId)));
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BaseShowParameter card = new BaseShowParameter();
            card.setFormId(getEntityId());
            card.setPkId(focusRowPkId);
            card.setStatus(OperationStatus.VIEW);
            showForm(card);
        }
    }

    /** The user opens the picker of a base-data field of the filter panel: prints the picker's filters. */
    public void openFilterF7(String field) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, field);
        listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
        Out.print("f7 " + field + ": " + refEntity(field) + " filters=" + event.getQfilters());
    }

    @Override
    protected void runOperationPlugins(String operateKey, OperateOption option) {
        DynamicObject[] records = selectedRows.stream().map(row -> Store.find(getEntityId(), row.getPrimaryKeyValue()))
            .toArray(DynamicObject[]::new);
        if (runOperationPlugins(getEntityId(), operateKey, records, option)) {
            for (DynamicObject record : records) {
                Store.save(record);
            }
        }
    }

    @Override
    protected void runStandard(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)) {
            OperationServiceHelper.executeOperate(operateKey, getEntityId(), selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue).toArray(), option);
        } else if ("exportlistbyselectfields".equals(operateKey)) {
            export();
        } else {
            Out.print("done: " + operateKey + " " + selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList()) + " " + JSON.toJSONString(option.getVariables()));
        }
    }

    /** The rows' columns, captions as the header, into a workbook that afterExportFile may change. */
    private void export() {
        List<DynamicObject> records = rows.stream().map(id -> Store.find(getEntityId(), id)).collect(Collectors.toList());
        String url;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(getEntityId());
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(((ListColumn) columns.get(i)).getCaption());
            }
            for (int r = 0; r < records.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < columns.size(); i++) {
                    row.createCell(i).setCellValue(Runner.format(records.get(r).get(columns.get(i).getListFieldKey())));
                }
            }
            workbook.write(bytes);
            url = FileServiceHelper.upload(getEntityId() + "_export_" + Store.newId() + ".xlsx", bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExportFileEvent event = new ExportFileEvent(this, new File(url));
        listPlugins().forEach(plugin -> plugin.afterExportFile(event));
        download(url);
    }
}
