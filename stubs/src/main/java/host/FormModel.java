/*
 * Stand-in of the platform's data model: holds the form's data entity as its metadata says and
 * fires propertyChanged on every plugin of the form when a value is set outside beginInit/endInit.
 */
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObject dataEntity;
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
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDynamicObjectType();
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty property = getDataEntityType().getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(getDataEntityType().getName() + " has no field " + key);
        }
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, value instanceof DynamicObject ? value : Metadata.convert(property, value));
        dataChanged = true;
        if (initDepth == 0) {
            ChangeData change = new ChangeData(0, dataEntity, oldValue, dataEntity.get(key));
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
            view.plugins().forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    /** The base-data service (IBaseDataService): base data belongs to the organisation that created it. */
    @Override
    public Object getService(Class<?> serviceType) {
        if (serviceType == IBaseDataService.class) {
            return (IBaseDataService) SWCPermissionServiceHelper::getBaseDataFilter;
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
    }

    /** Sets the field of the entry row that has it, and tells the plugins (with the row's index). */
    @Override
    public void setValue(String key, Object value, int row) {
        for (DynamicProperty entry : getDataEntityType().getProperties()) {
            DynamicProperty property = entry.getItemType() == null ? null : entry.getItemType().getProperty(key);
            if (property != null) {
                DynamicObject rowData = getEntryRowEntity(entry.getName(), row);
                Object oldValue = rowData.get(key);
                rowData.set(key, value instanceof DynamicObject ? value : Metadata.convert(property, value));
                dataChanged = true;
                if (initDepth == 0) {
                    ChangeData change = new ChangeData(row, rowData, oldValue, rowData.get(key));
                    PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
                    view.plugins().forEach(plugin -> plugin.propertyChanged(args));
                }
                return;
            }
        }
        throw new IllegalArgumentException(getDataEntityType().getName() + " has no entry field " + key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        return getEntryEntity(key).get(row);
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
