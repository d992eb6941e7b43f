/*
 * Loads salary standard table versions by id, with currency, frequency, status, enable flag and
 * their item and data entries, into a map keyed by version id.
 */
package kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表实体服务
 */
public class SalaryStdTabService {

    /**
     * 薪酬标准表
     */
    public static final String ENTITY_SALARY_STD = "hcdm_salarystandard";

    /**
     * @param stdTableVids 薪酬标准表版本
     * @return 版本 id 到薪酬标准表（币种 currency、频度 frequency、项目 itementry、标准数据 dataentry）
     */
    public Map<Long, DynamicObject> queryStdObj(Set<Long> stdTableVids) {
        Map<Long, DynamicObject> stdObjMap = new HashMap<>(stdTableVids.size());
        // An empty id set returns the empty map and no query runs.
        if (stdTableVids.isEmpty()) {
            return stdObjMap;
        }
        DynamicObject[] stdObjs = new SWCDataServiceHelper(ENTITY_SALARY_STD)
            .query("id,currency,frequency,status,enable,itementry,dataentry", new QFilter[] {new QFilter("id", "in", stdTableVids)});
        for (DynamicObject stdObj : stdObjs) {
            // Ids with no matching record are simply absent from the map.
            stdObjMap.put(stdObj.getLong("id"), stdObj);
        }
        return stdObjMap;
    }
}
