/*
 * Stand-in of the platform's data model: holds the form's data entity as its (possibly run-time)
 * type says, header fields and entry rows alike, and fires beforePropertyChanged and
 * propertyChanged on every plugin of the form when a value really changes outside beginInit/endInit; for an entry field the change carries
 * the row index. createNewEntryRow and deleteEntryRow fire afterAddRow and afterDeleteRow. Context
 * variables last one user action.
 */
package host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Stub that routes each field key through entryOf: a header field reads and writes the data
 * entity, and an entry field reads and writes a row by index. That index defaults to the entry's
 * current row from currentRows, which is 0 until set or moved by an add or delete. Before storing,
 * setValue turns a numeric 0 for a base-data field into no reference. It then compares old and new
 * values by primary key for records and by compareTo for decimals, so 1.0 and 1.00 count as equal
 * and no propertyChanged fires. beginInit and endInit nest through a counter, and setValue,
 * createNewEntryRow, deleteEntryRow and deleteEntryData fire their events only while it is zero.
 */
public class FormModel extends AbstractFormDataModel {

    private final FormView view;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    /**
     * The entry property holding the field (an entry, or a sub-entry of an entry's rows), null for a
     * header field; an unknown field fails.
     */
    private DynamicProperty entryOf(String key) {
        DynamicProperty header = getDataEntityType().getProperty(key);
        if (header != null && !"entry".equals(header.getKind())) {
            return null;
        }
        DynamicProperty entry = entryHolding(getDataEntityType(), key);
        if (entry != null || header != null) {
            return entry;
        }
        throw new IllegalArgumentException(getDataEntityType().getName() + " has no field " + key);
    }

    private static DynamicProperty entryHolding(DynamicObjectType type, String key) {
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())) {
                DynamicProperty inRow = property.getItemType().getProperty(key);
                DynamicProperty holder = inRow != null ? property : entryHolding(property.getItemType(), key);
                if (holder != null) {
                    return holder;
                }
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicProperty entry = entryOf(key);
        DynamicObject row = entry == null ? dataEntity : getEntryRowEntity(entry.getName(), rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry.getName(), rowIndex);
        if (target == null) {
            throw new IllegalArgumentException("no row " + rowIndex + " in " + entry.getName());
        }
        DynamicProperty property = target.getDynamicObjectType().getProperty(key);
        Object oldValue = target.get(key);
        boolean emptyRef = "basedata".equals(property.getKind()) && value instanceof Number
            && ((Number) value).longValue() == 0L;
        Object converted = emptyRef ? null : value instanceof DynamicObject ? value : Metadata.convert(property, value);
        if (initDepth == 0) {
            Object before = valueBeforeSet(property, converted);
            if (!same(oldValue, before)) {
                PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(entry == null ? 0 : rowIndex, target, oldValue, before)});
                view.plugins().forEach(plugin -> plugin.beforePropertyChanged(args));
            }
        }
        target.set(key, converted);
        dataChanged = true;
        Object newValue = target.get(key);
        if (initDepth == 0 && !same(oldValue, newValue)) {
            ChangeData change = new ChangeData(entry == null ? 0 : rowIndex, target, oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
            view.plugins().forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    /**
     * The new value as beforePropertyChanged hears of it: a base-data record loaded, the ids of a
     * multi-base-data value.
     */
    private static Object valueBeforeSet(DynamicProperty property, Object converted) {
        if ("basedata".equals(property.getKind()) && converted != null && !(converted instanceof DynamicObject)) {
            return Store.find(property.getRefEntity(), converted);
        }
        if ("mulbasedata".equals(property.getKind()) && converted instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) converted).stream().map(row -> row.getLong("fbasedataid.id")).toArray();
        }
        return converted;
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) left).getPkValue(), ((DynamicObject) right).getPkValue());
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return Objects.equals(left, right);
    }

    /** The base-data service (IBaseDataService): base data belongs to the organisation that created it. */
    @Override
    public Object getService(Class<?> serviceType) {
        if (serviceType == IBaseDataService.class) {
            return (IBaseDataService) SWCPermissionServiceHelper::getBaseDataFilter;
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
    }

    /**
     * The rows of the entry; a sub-entry's are those of the current row of its entry (none when that
     * entry has no rows).
     */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicProperty parent = getDataEntityType().getProperty(entryKey) != null ? null
            : entryHolding(getDataEntityType(), entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return parentRow != null ? parentRow.getDynamicObjectCollection(entryKey)
            : new DynamicObjectCollection(parent.getItemType().getProperty(entryKey).getItemType());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row);
        int index = rows.size() - 1;
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", index + 1);
        }
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().findProperty(entryKey),
                new RowDataEntity[] {new RowDataEntity(index, row)});
            view.plugins().forEach(plugin -> plugin.afterAddRow(args));
        }
        return index;
    }

    /** Inserts a new row into the entry at the index (the rows from there move down), then afterAddRow. */
    public void insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(rowIndex, row);
        renumber(rows);
        currentRows.put(entryKey, rowIndex);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().getProperty(entryKey),
            new RowDataEntity[] {new RowDataEntity(rowIndex, row)});
        view.plugins().forEach(plugin -> plugin.afterAddRow(args));
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
        renumber(getEntryEntity(entryKey));
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), getEntryRowCount(entryKey) - 1));
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(getDataEntityType().findProperty(entryKey),
                new int[] {rowIndex});
            view.plugins().forEach(plugin -> plugin.afterDeleteRow(args));
        }
    }

    /** The rows' seq (where their type has one) follows their order. */
    static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /** Deletes every row of the entry (afterDeleteRow tells of them, outside beginInit/endInit). */
    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = java.util.stream.IntStream.range(0, rows.size()).toArray();
        rows.clear();
        currentRows.put(entryKey, 0);
        if (initDepth == 0 && indexes.length > 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(getDataEntityType().findProperty(entryKey), indexes);
            view.plugins().forEach(plugin -> plugin.afterDeleteRow(args));
        }
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int index = createNewEntryRow(entryKey);
            DynamicObject row = getEntryRowEntity(entryKey, index);
            for (int i = 0; i < values.length && i < setter.getFields().size(); i++) {
                DynamicProperty property = row.getDynamicObjectType().getProperty(setter.getFields().get(i));
                Object value = values[i];
                row.set(property.getName(), value instanceof DynamicObject || value instanceof DynamicObjectCollection
                    ? value : Metadata.convert(property, value));
            }
        }
    }

    /** The model lives on with the open form here, so there is nothing to write back. */
    @Override
    public void updateCache() {
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    /** A new user action starts with no context variables. */
    void clearContextVariables() {
        contextVariables.clear();
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject record = Store.find(type.getName(), id);
            if (record != null) {
                records.put(record.getPkValue(), record);
            }
        }
        return records;
    }

    /** The rows become the entry of their type (the entry's key). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataEntity.set(rows.getDynamicObjectType().getName(), rows);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
