/*
 * Static helper for salary adjustment files that turns the usable salary schemes found for each
 * salary structure into sets of scheme ids, used when a candidate's salary is set.
 */
package kd.swc.hcdm.business.salaryadjfile;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;

/**
 * 定调薪档案
 */
public final class SalaryAdjFileHelper {

    private SalaryAdjFileHelper() {
    }

    /**
     * 候选人定薪时薪酬结构可选的薪酬体系
     *
     * @param structureIds 薪酬结构
     * @return 薪酬结构 id 到可用的薪酬体系 id，没有可用体系的结构不在结果中
     */
    public static Map<Long, Set<Long>> getStdscmIdsBySalaryStructureIdsOfCand(Set<Long> structureIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(structureIds.size());
        // The query already leaves out structures with no usable scheme, so every entry here has
        // at least one id, in the query map's order.
        SalaryStandardScmHelper.queryStdScmMapByStructureIds(structureIds).forEach((structureId, scms) -> {
            Set<Long> ids = new LinkedHashSet<>(scms.size());
            scms.forEach(scm -> ids.add(scm.getLong("id")));
            result.put(structureId, ids);
        });
        return result;
    }
}
