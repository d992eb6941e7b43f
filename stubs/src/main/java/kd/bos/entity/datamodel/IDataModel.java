/*
 * Stand-in of the platform's data model of a form: the data entity, its header values and the rows
 * of its entries. setValue fires propertyChanged on every plugin of the form unless it runs between
 * beginInit and endInit; createNewEntryRow and deleteEntryRow fire the row events.
 */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The data entity; with true, its entries are loaded too (they always are here). */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** A header field, or an entry field of that entry's current row. */
    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    /** Appends a new row to the entry and returns its index. */
    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    Object getContextVariable(String name);

    void putContextVariable(String name, Object value);

    /** The stored records of the type with these ids, by id. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);

    /** The rows become the entry of their type (the entry's key). */
    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    /** Deletes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Writes the model's state to the page's cache, for the next request. */
    void updateCache();

    /** A platform service the form's data works with (e.g. kd.bos.service.IBaseDataService). */
    Object getService(Class<?> serviceType);
}
