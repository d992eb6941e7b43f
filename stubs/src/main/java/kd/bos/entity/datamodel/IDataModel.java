/*
 * Stand-in of the platform's data model of a form: the data entity and its values. setValue fires
 * propertyChanged on every plugin of the form unless it runs between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    /** A platform service the form's data works with (e.g. kd.bos.service.IBaseDataService). */
    Object getService(Class<?> serviceType);
}
