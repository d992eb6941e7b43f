/*
 * Stand-in of the platform's reader of referenced data: fills each base-data field of the rows
 * from its id column ("<field>_id") with the record the store holds under that id.
 */
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] rows, DynamicObjectType type) {
        for (Object each : rows) {
            DynamicObject row = (DynamicObject) each;
            for (DynamicProperty property : type.getProperties()) {
                String idColumn = property.getName() + "_id";
                if ("basedata".equals(property.getKind()) && row.values().containsKey(idColumn)) {
                    row.set(property.getName(), Store.find(property.getRefEntity(), row.values().get(idColumn)));
                }
            }
        }
    }
}
