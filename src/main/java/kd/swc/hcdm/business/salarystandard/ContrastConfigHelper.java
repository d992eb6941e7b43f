/*
 * Loads every contrast property configuration record with no filter, copies its id, number, name
 * and property key into a ContrastPropConfigEntity, and keys it by id in query order.
 */
package kd.swc.hcdm.business.salarystandard;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 对比属性配置（人员维度的匹配属性）
 */
public final class ContrastConfigHelper {

    /**
     * 对比属性配置
     */
    public static final String ENTITY_CONTRAST_PROP = "hcdm_contrastprop";

    private ContrastConfigHelper() {
    }

    /**
     * @return 配置 id 到配置
     */
    public static Map<Long, ContrastPropConfigEntity> getAllContrastConfigMap() {
        Map<Long, ContrastPropConfigEntity> configMap = new LinkedHashMap<>(16);
        // An empty filter array asks for all records of the entity; with none stored the map comes
        // back empty.
        for (DynamicObject config : new SWCDataServiceHelper(ENTITY_CONTRAST_PROP).query("id,number,name,propkey", new QFilter[0])) {
            ContrastPropConfigEntity entity = new ContrastPropConfigEntity();
            entity.setId(config.getLong("id"));
            entity.setNumber(config.getString("number"));
            entity.setName(config.getString("name"));
            entity.setPropKey(config.getString("propkey"));
            // A repeated id keeps the later row's values but the first row's position in the
            // LinkedHashMap.
            configMap.put(entity.getId(), entity);
        }
        return configMap;
    }
}
