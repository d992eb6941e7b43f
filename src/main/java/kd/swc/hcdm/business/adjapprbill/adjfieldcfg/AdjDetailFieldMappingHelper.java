/*
 * Builds a map from each detail field that has a contrast property to that property's config id.
 * It reads every hcdm_adjdetailfield record without a filter and keeps them in query order.
 */
package kd.swc.hcdm.business.adjapprbill.adjfieldcfg;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 明细字段与对比属性的对应
 */
public final class AdjDetailFieldMappingHelper {

    /**
     * 明细字段
     */
    public static final String ENTITY_DETAIL_FIELD = "hcdm_adjdetailfield";

    private AdjDetailFieldMappingHelper() {
    }

    /**
     * @return 明细字段（字段编码，不带 dy_ 前缀或 _p 后缀）到对比属性配置 id，只含设置了对比属性的明细字段
     */
    public static Map<String, Long> getAdjDetailFieldToContrastCfg() {
        Map<String, Long> fieldToContrastCfg = new LinkedHashMap<>(16);
        for (DynamicObject field : new SWCDataServiceHelper(ENTITY_DETAIL_FIELD).query("fieldnumber,contrastprop", new QFilter[0])) {
            long contrastId = field.getLong("contrastprop.id");
            // An unset contrast property reads as id 0 and is skipped. If two records share a
            // field number, the later one replaces the earlier one.
            if (contrastId != 0L) {
                fieldToContrastCfg.put(field.getString("fieldnumber"), contrastId);
            }
        }
        return fieldToContrastCfg;
    }
}
