/*
 * Finds, for each salary structure, the audited and enabled salary schemes that have a version
 * listing that structure in its entry rows. It works in two passes: a query collects scheme boids
 * per structure, then each distinct scheme is loaded once and its status is checked.
 */
package kd.swc.hcdm.business.salarystandardscm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬体系（hcdm_stdscm）。体系的各历史版本（boid 指向体系）在分录 entryentity 中按薪酬结构（salstructurent）列出定调薪项目
 */
public final class SalaryStandardScmHelper {

    /**
     * 薪酬体系
     */
    public static final String ENTITY_STD_SCM = "hcdm_stdscm";

    private SalaryStandardScmHelper() {
    }

    /**
     * 查询薪酬结构可用的薪酬体系：体系的某个版本列有该薪酬结构，且体系已审核（status 为 C）、已启用（enable 为 1）
     *
     * @param structureIds 薪酬结构
     * @return 薪酬结构 id 到薪酬体系（id、createorg），没有可用体系的结构不在结果中
     */
    public static Map<Long, List<DynamicObject>> queryStdScmMapByStructureIds(Set<Long> structureIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_STD_SCM);
        Map<Long, Set<Long>> scmIdsByStructure = new LinkedHashMap<>(structureIds.size());
        for (DynamicObject version : helper.query("boid,entryentity.salstructurent",
            new QFilter[] {new QFilter("entryentity.salstructurent.id", "in", structureIds)})) {
            for (DynamicObject entry : version.getDynamicObjectCollection("entryentity")) {
                long structureId = entry.getLong("salstructurent.id");
                // The filter matches versions with at least one matching entry, but a version can
                // also hold entries for other structures, so each entry is checked again.
                if (structureIds.contains(structureId)) {
                    // boid groups versions of one scheme, so a scheme listed by several versions
                    // is collected once per structure.
                    scmIdsByStructure.computeIfAbsent(structureId, key -> new LinkedHashSet<>(4)).add(version.getLong("boid"));
                }
            }
        }
        Map<Long, DynamicObject> usable = new HashMap<>(16);
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(scmIdsByStructure.size());
        scmIdsByStructure.forEach((structureId, scmIds) -> {
            for (Long scmId : scmIds) {
                // The cache is shared across structures, so a scheme is loaded once. A null load
                // is not stored by computeIfAbsent and would be loaded again.
                DynamicObject scm = usable.computeIfAbsent(scmId, key -> helper.loadSingle(key));
                if (scm != null && "C".equals(scm.getString("status")) && "1".equals(scm.getString("enable"))) {
                    result.computeIfAbsent(structureId, key -> new ArrayList<>(2)).add(scm);
                }
            }
        });
        return result;
    }
}
