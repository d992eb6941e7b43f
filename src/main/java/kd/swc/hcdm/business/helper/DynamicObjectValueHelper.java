/*
 * Reads and writes values only when the entity or form model declares the field, returning null or
 * doing nothing otherwise. This lets callers use one fixed set of keys against entities whose
 * detail fields vary. The field that is checked and the key that is read can differ, so a nested
 * path is checked by one declared field.
 */
package kd.swc.hcdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 读写字段时跳过实体中没有的字段：明细字段随调整字段配置而不同
 */
public final class DynamicObjectValueHelper {

    private DynamicObjectValueHelper() {
    }

    /**
     * @param dyObj       数据
     * @param key         取值路径，如 dy_grade.id
     * @param propToCheck 须存在的字段，为 null 时取路径的第一段
     * @return 字段不存在时为 null
     */
    public static Object dyObjGetValueIfExist(DynamicObject dyObj, String key, String propToCheck) {
        if (dyObj == null) {
            return null;
        }
        // With no propToCheck, the key "dy_grade.id" checks "dy_grade", and a key without a dot
        // checks the whole key.
        String prop = propToCheck != null ? propToCheck : key.split("\\.")[0];
        return dyObj.getDataEntityType().getProperties().containsKey(prop) ? dyObj.get(key) : null;
    }

    /**
     * 字段存在时赋值
     */
    public static void modelSetValueIfExist(IDataModel model, String key, Object value, int rowIndex) {
        if (model.getProperty(key) != null) {
            model.setValue(key, value, rowIndex);
        }
    }

    /**
     * @param prop 须存在的字段
     * @return 字段不存在时为 null
     */
    public static Object modelGetValueIfExist(IDataModel model, String key, int rowIndex, String prop) {
        // The method checks prop but reads key, so a caller can test a parent field while reading
        // a nested path on the given row.
        return model.getProperty(prop) != null ? model.getValue(key, rowIndex) : null;
    }
}
