/*
 * Stand-in of the platform's form view: one open form with its plugins, model and page cache.
 * Each user action gets new plugin instances (request), as on the platform. What the user would
 * see is printed through Out. invokeOperation runs beforeDoOperation on every plugin, then the
 * standard operation unless a plugin cancelled it, then afterDoOperation with the result. The view
 * knows the form it was opened from (its parent view).
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private final String formId;
    private final List<String> pluginClasses;
    private final FormShowParameter showParameter;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private static final Map<String, String> EDITORS = new HashMap<>();

    static {
        EDITORS.put("entry", "EntryGrid");
        EDITORS.put("basedata", "BasedataEdit");
        EDITORS.put("combo", "ComboEdit");
        EDITORS.put("date", "DateEdit");
    }

    private final List<String> clientCallBacks = new ArrayList<>();
    private FormModel model;
    private FormShowParameter shownForm;

    public FormView(FormShowParameter showParameter, List<String> pluginClasses) {
        this.formId = showParameter.getFormId();
        this.pluginClasses = pluginClasses;
        this.showParameter = showParameter;
        Session.addPage(this);
    }

    /**
     * Opens the form on the stored record with this id, or on a new record when the id is null, in
     * the platform's order: preOpenForm, loadCustomControlMetas, getEntityType (a plugin may give a
     * type built at run time, which the data then takes), initialize, registerListener, loadData
     * and afterLoadData (on a stored record), beforeBindData, the first page of each entry grid that
     * listens, afterBindData. A new record starts with its combo fields at their defaults. A form
     * over another entity reads that entity's records.
     */
    public void open(Object pkId) {
        DynamicObject data = pkId == null ? new DynamicObject(Metadata.type(formId))
            : Store.find(Metadata.type(formId).getName(), pkId);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " record with id " + pkId);
        }
        if (pkId == null) {
            data.getDynamicObjectType().getProperties().stream().filter(ComboProp.class::isInstance)
                .map(ComboProp.class::cast).filter(combo -> combo.getDefValue() != null)
                .forEach(combo -> data.set(combo.getName(), combo.getDefValue()));
        }
        model = new FormModel(this, data);
        createPlugins();
        plugins.forEach(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(showParameter)));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        plugins.forEach(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> Out.print("controls " + item.get("id") + ": "
            + JSON.toJSONString(item.containsKey("items") ? item.get("items") : item.get("columns"))));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        plugins.forEach(plugin -> plugin.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = new FormModel(this, Metadata.retype(data, typeArgs.getNewEntityType()));
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        EventObject event = new EventObject(this);
        if (pkId != null) {
            LoadDataEventArgs loadArgs = new LoadDataEventArgs(model);
            plugins.forEach(plugin -> plugin.loadData(loadArgs));
            plugins.forEach(plugin -> plugin.afterLoadData(event));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        bindData();
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    /**
     * Binds the data to the controls, between beforeBindData and afterBindData (a list loads its
     * rows; an entry grid that a plugin listens to shows its first page, after its column settings).
     */
    protected void bindData() {
        for (DynamicProperty property : model.getDataEntityType().getProperties()) {
            Control grid = "entry".equals(property.getKind()) ? controls.get(property.getName()) : null;
            if (grid instanceof EntryGrid && ((EntryGrid) grid).hasDataBindListeners()) {
                printColumnSettings((EntryGrid) grid);
                ((EntryGrid) grid).bindData();
            }
        }
    }

    private static void printColumnSettings(EntryGrid grid) {
        List<GridConfigurationRow> rows = grid.getGridConfigurationRows();
        if (!rows.isEmpty()) {
            Out.print("grid " + grid.getKey() + " hidden: " + rows.stream().filter(GridConfigurationRow::isHide)
                .map(GridConfigurationRow::getFieldKey).sorted().collect(Collectors.joining(",")));
            Out.print("grid " + grid.getKey() + " frozen: " + rows.stream().filter(GridConfigurationRow::isFreeze)
                .map(GridConfigurationRow::getFieldKey).sorted().collect(Collectors.joining(",")));
        }
    }

    private FormView parent;

    /** The host: this form is opened from that one. */
    void setParent(FormView parent) {
        this.parent = parent;
        showParameter.setParentPageId(parent.getPageId());
        showParameter.setParentFormId(parent.formId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    /**
     * A new user action: new plugin instances, each initialized and registering its listeners; the
     * model's context variables start empty.
     */
    public void request() {
        if (model != null) {
            model.clearContextVariables();
        }
        createPlugins();
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
    }

    private void createPlugins() {
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        for (String name : pluginClasses) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plugin " + name, e);
            }
        }
        plugins.forEach(plugin -> plugin.setView(this));
    }

    /** The client calls back the names plugins asked for during the last user action. */
    public void deliverClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            request();
            ClientCallBackEvent event = new ClientCallBackEvent(this, name);
            plugins.forEach(plugin -> plugin.clientCallBack(event));
        }
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * The control a plugin supplies in onGetControl; else the one declared in the form's metadata
     * ("controls": key -> type, toolbars of "toolbars"), a picker for a base-data field, or a plain control.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        plugins.forEach(plugin -> plugin.onGetControl(args));
        if (args.getControl() != null) {
            return (T) args.getControl();
        }
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject declared = Metadata.form(formId).getJSONObject("controls");
            String type = declared == null ? null : declared.getString(k);
            DynamicProperty field = (DynamicProperty) model.getProperty(k);
            if (type == null && toolbarItems(k) != null) {
                type = "Toolbar";
            } else if (type == null && field != null) {
                type = EDITORS.getOrDefault(field.getKind(), "FieldEdit");
            }
            Control control = newControl(type);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    private static Control newControl(String type) {
        if (type == null) {
            return new Control();
        }
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
            "kd.bos.form.container.", "kd.bos.ext.form.control."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    /** The items of a toolbar of the form's metadata ("toolbars": toolbar -> item -> operation). */
    private JSONObject toolbarItems(String toolbarKey) {
        JSONObject toolbars = Metadata.form(formId).getJSONObject("toolbars");
        return toolbars == null ? null : toolbars.getJSONObject(toolbarKey);
    }

    /** The user clicks a toolbar item. */
    public void clickItem(String itemKey) {
        JSONObject toolbars = Metadata.form(formId).getJSONObject("toolbars");
        for (String toolbarKey : toolbars.keySet()) {
            if (toolbarItems(toolbarKey).containsKey(itemKey)) {
                ((Toolbar) getControl(toolbarKey)).clickItem(itemKey, toolbarItems(toolbarKey).getString(itemKey));
                return;
            }
        }
        throw new IllegalArgumentException("no toolbar item " + itemKey);
    }

    /** A client-side control sends a custom event. */
    public void customEvent(String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, eventArgs);
        plugins.forEach(plugin -> plugin.customEvent(args));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
        shownPages.put(parameter.getPageId(), parameter);
        String container = ShowType.InContainer == parameter.getOpenStyle().getShowType()
            ? " in " + parameter.getOpenStyle().getTargetKey() : "";
        Out.print("form opened: " + parameter.getFormId() + container + " " + JSON.toJSONString(parameter.getCustomParams())
            + (parameter instanceof ListShowParameter && !((ListShowParameter) parameter).getListFilterParameter()
                .getQFilters().isEmpty() ? " list " + ((ListShowParameter) parameter).getBillFormId() + " filters="
                + ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : ""));
    }

    /**
     * The form this one opened last closes with the data (for a list, a JSON array of picked ids
     * becomes its selected rows); the plugin its close callback names hears of it.
     */
    public void closeShownForm(Object data) {
        FormShowParameter child = shownForm;
        shownForm = null;
        Object returnData = data;
        if (child instanceof ListShowParameter && data instanceof List) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ((List<?>) data).forEach(pk -> rows.add(new ListSelectedRow(pk)));
            returnData = rows;
        }
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            plugins.stream().filter(plugin -> plugin.getClass().getName().equals(callBack.getClassName()))
                .forEach(plugin -> plugin.closedCallBack(event));
        }
    }

    /**
     * The user pastes values into rows of the entry holding the columns (column -> (row, value)
     * pairs): the grid's set-row-data listeners see them first; what they leave is set, a base-data
     * value as the record of that name among those the field's lookup offers (beforeSetItemValue).
     */
    public void paste(Map<String, List<Tuple<Integer, Object>>> values) {
        String entryKey = ((DynamicProperty) model.getProperty(values.keySet().iterator().next())).getParent().getName();
        ((EntryGrid) getControl(entryKey)).setRowData(values);
        values.forEach((field, cells) -> cells.forEach(cell -> model.setValue(field, pastedValue(field, cell), cell.item1)));
    }

    private Object pastedValue(String field, Tuple<Integer, Object> cell) {
        DynamicProperty property = (DynamicProperty) model.getProperty(field);
        if (!"basedata".equals(property.getKind()) || cell.item2 == null) {
            return cell.item2;
        }
        BeforeSetItemValueEventArgs args = new BeforeSetItemValueEventArgs(property,
            model.getEntryRowEntity(property.getParent().getName(), cell.item1));
        plugins.forEach(plugin -> plugin.beforeSetItemValue(args));
        List<QFilter> filters = args.getQFilters() == null ? new ArrayList<>() : new ArrayList<>(args.getQFilters());
        filters.add(new QFilter("name", "=", cell.item2));
        List<DynamicObject> found = Store.query(property.getRefEntity(), filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    /** The grid of the form's first entry. */
    public EntryGrid entryGrid() {
        return getControl(Metadata.form(formId).getJSONObject("entries").keySet().iterator().next());
    }

    /**
     * Prints the entry's rows as its grid shows them, one line each: the row's fields (a sub-entry
     * is printed on its own), then each operation column ("entries": entry -> "operationcolumns":
     * column -> item keys) as packaged.
     */
    public void printEntry(String entryKey) {
        JSONObject entries = Metadata.form(formId).getJSONObject("entries");
        JSONObject columns = entries == null || entries.getJSONObject(entryKey) == null ? null
            : entries.getJSONObject(entryKey).getJSONObject("operationcolumns");
        List<DynamicObject> rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder(entryKey + " " + i + ":");
            row.getDynamicObjectType().getProperties().stream()
                .filter(property -> !"id".equals(property.getName()) && !"entry".equals(property.getKind()))
                .forEach(property -> line.append(' ').append(property.getName()).append('=')
                    .append(Runner.format(row.get(property.getName()))));
            if (columns != null) {
                EntryGrid grid = getControl(entryKey);
                columns.keySet().forEach(key -> line.append(' ').append(key).append('=').append(grid
                    .packageOperationColumn(row, getControl(key), columns.getJSONArray(key).toJavaList(String.class))));
            }
            Out.print(line.toString());
        }
    }

    /** The form this one opened last, for the runner. */
    FormShowParameter shownForm() {
        return shownForm;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        Out.print("returned: " + JSON.toJSONStringWithDateFormat(returnData, "yyyy-MM-dd"));
    }

    private boolean closed;

    /** The host: whether the form was closed. */
    boolean isClosed() {
        return closed;
    }

    /**
     * The form closes (by a plugin or the user): beforeClosed on every plugin, then it is closed and
     * its page released (pageRelease).
     */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        Out.print("closed");
        closed = true;
        EventObject release = new EventObject(this);
        plugins.forEach(plugin -> plugin.pageRelease(release));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Out.print("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Out.print("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        Out.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Out.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Out.print("success: " + message);
    }

    /** Shows the model's values again; an entry grid binds its page anew. */
    @Override
    public void updateView(String key) {
        Out.print("updated: " + key);
        if (controls.get(key) instanceof EntryGrid && ((EntryGrid) controls.get(key)).hasDataBindListeners()) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView() {
        Out.print("updated");
    }

    @Override
    public void download(String url) {
        Out.print("download: " + url);
    }

    @Override
    public void openUrl(String url) {
        Out.print("url opened: " + url);
    }

    /** The result's message, as an error when the operation failed, else as a success. */
    @Override
    public void showOperationResult(OperationResult result) {
        Out.print((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
    }

    @Override
    public IFormView getMainView() {
        return null;
    }

    /**
     * The root container: one container for each of the form metadata's "containers" (key -> keys of
     * the controls it holds), holding the view's controls of those keys.
     */
    @Override
    public Control getRootControl() {
        Container root = new Container();
        root.setKey(formId);
        JSONObject containers = Metadata.form(formId).getJSONObject("containers");
        if (containers != null) {
            for (String key : containers.keySet()) {
                Container container = new Container();
                container.setKey(key);
                container.setView(this);
                containers.getJSONArray(key).forEach(item -> container.getItems().add(getControl((String) item)));
                root.getItems().add(container);
            }
        }
        return root;
    }

    /** Controls built at run time join the view; a grid built anew keeps the rows the user selected. */
    @Override
    public void createControlIndex(List<Control> built) {
        for (Control control : built) {
            control.setView(this);
            Control old = controls.put(control.getKey(), control);
            if (old instanceof EntryGrid && control instanceof EntryGrid) {
                ((EntryGrid) control).select(((EntryGrid) old).getSelectRows());
            }
        }
    }

    /** The client proxy prints each control method it calls in the browser. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    Out.print("client " + key + " " + method + ": " + JSON.toJSONString(args.length == 1 ? args[0] : args));
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    Out.print("client " + key + " " + property + ": " + JSON.toJSONString(value));
                }

                @Override
                public EntryState getEntryState(String entryKey) {
                    return ((EntryGrid) getControl(entryKey)).getEntryState();
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Out.print("enable " + enable + ": " + Arrays.stream(keys).map(key -> key + "[" + rowIndex + "]")
            .collect(Collectors.joining(",")));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Out.print("metadata " + key + ": " + JSON.toJSONString(metadata));
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The open page of that id; a page this one opened (its plugins none here) opens on a new
     * record when first asked for.
     */
    @Override
    public IFormView getView(String pageId) {
        FormShowParameter shown = pageId == null ? null : shownPages.get(pageId);
        if (Session.page(pageId) == null && shown != null) {
            FormView child = new FormView(shown, new ArrayList<>());
            child.parent = this;
            child.open(null);
        }
        return Session.page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Session.page(pageId);
    }

    /** The host prints what it does at once; here the other view's actions go to the client. */
    @Override
    public void sendFormAction(IFormView view) {
        Out.print("sent: " + ((FormView) view).formId);
    }

    /** Prints the confirm and keeps its callback for the answer. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        confirmListener = listener;
        Out.print("confirm: " + message + (detail == null ? "" : " | " + detail.replace("\r\n", " | ")));
    }

    /** As the confirm above, its lines joined by " | ". */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message.replace("\r\n", " | "), null, options, null, listener);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        Out.print("updated: " + key + "[" + rowIndex + "]");
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    private ConfirmCallBackListener confirmListener;

    /**
     * The user answers the confirm shown last, or one that the form's operation service showed with
     * that callback id: confirmCallBack on every plugin, with the callback id.
     */
    public void answerConfirm(boolean yes, String callBackId) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,
            callBackId != null ? callBackId : confirmListener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        confirmListener = null;
        plugins.forEach(plugin -> plugin.confirmCallBack(event));
    }

    /** The show parameter lives as long as the view: nothing to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    private final Map<String, FormShowParameter> shownPages = new HashMap<>();

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The operation, with the variables of the option handed to the plugins' operation events. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        operate.setListSelectedData(listSelectedData());
        JSONObject names = Metadata.form(formId).getJSONObject("operations");
        operate.setOperateName(new LocaleString(names == null || !names.containsKey(operateKey) ? operateKey
            : names.getString(operateKey)));
        JSONObject permissionItems = Metadata.form(formId).getJSONObject("permissionItems");
        operate.setPermission(getEntityId(), permissionItems == null ? null : permissionItems.getString(operateKey), null);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Out.print("cancelled: " + operateKey);
            return result;
        }
        runOperationPlugins(operateKey, option);
        runStandard(operateKey, option);
        result.setSuccess(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** The list rows an operation acts on: none on a form. */
    protected ListSelectedRowCollection listSelectedData() {
        return new ListSelectedRowCollection();
    }

    /**
     * The operation plugins the form's metadata names for the operation ("opplugins": operation ->
     * classes) do their work on the form's data entity, with the operation's option.
     */
    protected void runOperationPlugins(String operateKey, OperateOption option) {
        runOperationPlugins(getEntityId(), operateKey, new DynamicObject[] {model.getDataEntity()}, option);
    }

    /**
     * The operation plugins that the metadata of the entity names for the operation do their work on
     * the data entities, with the operation's option; whether it names any.
     */
    public static boolean runOperationPlugins(String entityId, String operateKey, DynamicObject[] dataEntities,
        OperateOption option) {
        JSONObject opPlugins = Metadata.form(entityId).getJSONObject("opplugins");
        if (opPlugins == null || !opPlugins.containsKey(operateKey)) {
            return false;
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operateKey, dataEntities);
        for (String name : opPlugins.getJSONArray(operateKey).toJavaList(String.class)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
                    .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.beginOperationTransaction(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create operation plugin " + name, e);
            }
        }
        return true;
    }

    /**
     * save and savedraft write the data entity to the store; submit and unsubmit also set the bill
     * status (B, A), where there is one; refresh loads the stored record again and binds it anew
     * (afterLoadData, beforeBindData, afterBindData). An operation of the form's metadata
     * "operationTypes" (key -> standard type) runs as its type; one of "entryOperations" (key ->
     * entry) works on that entry's grid: newentry adds a row, deleteentry deletes the selected rows,
     * moveentryup / moveentrydown move them, insertentry inserts a row at the focus row. close closes
     * the form.
     */
    protected void runStandard(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return;
        }
        JSONObject entryOperations = Metadata.form(formId).getJSONObject("entryOperations");
        if (entryOperations != null && entryOperations.containsKey(operateKey)) {
            runEntryOperation(operateKey, entryOperations.getString(operateKey));
            return;
        }
        JSONObject operationTypes = Metadata.form(formId).getJSONObject("operationTypes");
        if (operationTypes != null && operationTypes.containsKey(operateKey)) {
            operateKey = operationTypes.getString(operateKey);
        }
        DynamicObject data = model.getDataEntity();
        String statusField = Metadata.statusField(formId);
        if ("submit".equals(operateKey) && getModel().getDataEntityType().getProperty(statusField) != null) {
            data.set(statusField, "B");
        }
        if ("unsubmit".equals(operateKey) && getModel().getDataEntityType().getProperty(statusField) != null) {
            data.set(statusField, "A");
            Out.print("unsubmitted: " + formId + " id=" + Store.save(data));
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "savedraft".equals(operateKey)) {
            Object id = Store.save(data);
            Out.print((operateKey.equals("submit") ? "submitted: " : "saved: ") + formId + " id=" + id);
        }
        String entity = Metadata.type(formId).getName();
        if ("refresh".equals(operateKey) && Store.find(entity, data.getPkValue()) != null) {
            model = new FormModel(this, Metadata.retype(Store.find(entity, data.getPkValue()), model.getDataEntityType()));
            EventObject event = new EventObject(this);
            plugins.forEach(plugin -> plugin.afterLoadData(event));
            plugins.forEach(plugin -> plugin.beforeBindData(event));
            bindData();
            plugins.forEach(plugin -> plugin.afterBindData(event));
        }
    }

    private void runEntryOperation(String operateKey, String entryKey) {
        EntryGrid grid = getControl(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int[] selected = grid.getSelectRows();
        if ("newentry".equals(operateKey)) {
            int row = model.createNewEntryRow(entryKey);
            grid.select(row);
            Out.print("added: " + entryKey + "[" + row + "]");
        } else if ("insertentry".equals(operateKey)) {
            int row = Math.max(grid.getEntryState().getFocusRow(), 0);
            model.insertEntryRow(entryKey, row);
            grid.select(row);
            Out.print("added: " + entryKey + "[" + row + "]");
        } else if ("deleteentry".equals(operateKey)) {
            Arrays.sort(selected);
            for (int i = selected.length - 1; i >= 0; i--) {
                Out.print("deleted: " + entryKey + "[" + selected[i] + "]");
                model.deleteEntryRow(entryKey, selected[i]);
            }
            grid.select();
        } else {
            int step = "moveentryup".equals(operateKey) ? -1 : 1;
            int[] moved = selected.clone();
            Arrays.sort(moved);
            for (int n = 0; n < moved.length; n++) {
                int i = step < 0 ? n : moved.length - 1 - n;
                int to = moved[i] + step;
                if (to >= 0 && to < rows.size()) {
                    rows.add(to, rows.remove(moved[i]));
                    Out.print("moved: " + entryKey + "[" + moved[i] + "] to [" + to + "]");
                    moved[i] = to;
                }
            }
            FormModel.renumber(rows);
            grid.select(moved);
        }
    }
}
