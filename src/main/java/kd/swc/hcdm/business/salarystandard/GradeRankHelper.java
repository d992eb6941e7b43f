package kd.swc.hcdm.business.salarystandard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准的薪等、薪档（按 entryseq 排序）
 */
public final class GradeRankHelper {

    /**
     * 薪等
     */
    public static final String ENTITY_GRADE = "hcdm_salarygradeentrytodb";

    /**
     * 薪档
     */
    public static final String ENTITY_RANK = "hcdm_rankgradeentrytodb";

    private GradeRankHelper() {
    }

    /**
     * @param stdIds 薪酬标准
     * @return 薪酬标准 id 到（薪等 id 到薪等），按顺序
     */
    public static Map<Long, Map<Long, SalaryGradeEntity>> queryGradeData(Set<Long> stdIds) {
        Map<Long, Map<Long, SalaryGradeEntity>> gradeMap = new LinkedHashMap<>(stdIds.size());
        for (DynamicObject grade : query(ENTITY_GRADE, stdIds)) {
            SalaryGradeEntity entity = new SalaryGradeEntity();
            entity.setId(grade.getLong("id"));
            entity.setSalaryStdId(grade.getLong("salarystandardid"));
            entity.setGradeName(grade.getString("name"));
            entity.setGradeIndex(grade.getInt("entryseq"));
            gradeMap.computeIfAbsent(entity.getSalaryStdId(), key -> new LinkedHashMap<>()).put(entity.getId(), entity);
        }
        return gradeMap;
    }

    /**
     * @param stdIds 薪酬标准
     * @return 薪酬标准 id 到（薪档 id 到薪档），按顺序
     */
    public static Map<Long, Map<Long, SalaryRankEntity>> queryRankData(Set<Long> stdIds) {
        Map<Long, Map<Long, SalaryRankEntity>> rankMap = new LinkedHashMap<>(stdIds.size());
        for (DynamicObject rank : query(ENTITY_RANK, stdIds)) {
            SalaryRankEntity entity = new SalaryRankEntity();
            entity.setId(rank.getLong("id"));
            entity.setSalaryStdId(rank.getLong("salarystandardid"));
            entity.setRankName(rank.getString("name"));
            entity.setRankIndex(rank.getInt("entryseq"));
            rankMap.computeIfAbsent(entity.getSalaryStdId(), key -> new LinkedHashMap<>()).put(entity.getId(), entity);
        }
        return rankMap;
    }

    private static DynamicObject[] query(String entity, Set<Long> stdIds) {
        DynamicObject[] rows = new SWCDataServiceHelper(entity).query("id,salarystandardid,name,entryseq",
            new QFilter[] {new QFilter("salarystandardid", "in", stdIds)});
        java.util.Arrays.sort(rows, java.util.Comparator.comparingInt(row -> row.getInt("entryseq")));
        return rows;
    }
}
