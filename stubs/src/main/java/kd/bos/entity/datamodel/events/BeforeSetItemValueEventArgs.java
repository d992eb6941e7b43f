/*
 * Stand-in of the platform's event before a typed base-data value is looked up: the field, the row
 * (or header) it goes into and the filters plugins set for the lookup.
 */
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeSetItemValueEventArgs {

    private final IDataEntityProperty property;
    private final DynamicObject dataEntity;
    private List<QFilter> qFilters;

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, DynamicObject dataEntity) {
        this.property = property;
        this.dataEntity = dataEntity;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
