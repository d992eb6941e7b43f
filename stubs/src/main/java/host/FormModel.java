/*
 * Stand-in of the platform's data model: holds the form's data entity as its metadata says and
 * fires propertyChanged on every plugin of the form when a value is set outside beginInit/endInit.
 */
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObject dataEntity;
    private int initDepth;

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
            return (IBaseDataService) (entityNumber, orgId) -> new QFilter("createorg", "=", orgId);
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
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
