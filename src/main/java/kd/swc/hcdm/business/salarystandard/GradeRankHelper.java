/*
 * Reads the salary grades and salary ranks of salary standards through the shared query, sorted by
 * entryseq, and shapes them into per-standard maps and lists. A grade-to-ranks range is turned
 * into grade/rank index cells by getRangeCodeByMap. getRangeNamesByRangeCode turns those cells
 * into display text, using the index-to-name maps built from the same lists.
 */
package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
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
        // Rows come sorted by entryseq across all standards, so each inner map holds its grades in
        // entryseq order, and the outer map follows each standard's first grade. Standards with no
        // grade rows are absent.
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
        // Arrays.sort on objects is stable, so rows with equal entryseq keep the order the query
        // returned.
        java.util.Arrays.sort(rows, java.util.Comparator.comparingInt(row -> row.getInt("entryseq")));
        return rows;
    }

    /**
     * @param stdIds 薪酬标准
     * @return 薪酬标准 id 到薪等，按顺序
     */
    public static Map<Long, List<SalaryGradeEntity>> queryGradeEntities(Set<Long> stdIds) {
        Map<Long, List<SalaryGradeEntity>> grades = new LinkedHashMap<>(stdIds.size());
        queryGradeData(stdIds).forEach((stdId, gradeMap) -> grades.put(stdId, new ArrayList<>(gradeMap.values())));
        return grades;
    }

    /**
     * @param stdIds  薪酬标准
     * @param ordered 是否按薪档顺序排列，否则按保存的顺序
     * @return 薪酬标准 id 到薪档
     */
    public static Map<Long, List<SalaryRankEntity>> querySalaryRankEntities(Set<Long> stdIds, boolean ordered) {
        Map<Long, List<SalaryRankEntity>> ranks = new LinkedHashMap<>(stdIds.size());
        queryRankData(stdIds).forEach((stdId, rankMap) -> {
            List<SalaryRankEntity> list = new ArrayList<>(rankMap.values());
            // When ordered is false, the entryseq order is replaced by ascending rank id. For
            // example, ids 30, 10, 20 in entryseq order become 10, 20, 30.
            if (!ordered) {
                list.sort(Comparator.comparing(SalaryRankEntity::getId));
            }
            ranks.put(stdId, list);
        });
        return ranks;
    }

    /**
     * 薪等薪档范围转为序号：范围中的每个薪等薪档一格，薪等下没有薪档时一格（薪档序号 0），按薪等、薪档的顺序
     *
     * @param grades    标准的薪等
     * @param ranks     标准的薪档
     * @param rangeData 薪等 id 到薪档 id
     * @return 范围的各格
     */
    public static List<GradeRankValue> getRangeCodeByMap(List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks,
        Map<Long, List<Long>> rangeData) {
        List<GradeRankValue> values = new ArrayList<>(16);
        for (SalaryGradeEntity grade : grades) {
            List<Long> rankIds = rangeData.get(grade.getId());
            // Grades missing from the range are skipped. A grade mapped to an empty list stands
            // for the whole grade and gives one cell with rank index 0.
            if (rankIds == null) {
                continue;
            }
            if (rankIds.isEmpty()) {
                values.add(new GradeRankValue(grade.getGradeIndex(), 0));
            }
            // Cells follow the order of the ranks list, not rankIds, and an id in rankIds but not
            // in ranks gives no cell. For example, grade index 2 with rankIds [r3, r1] and ranks
            // r1(1), r2(2), r3(3) gives (2,1) and then (2,3).
            for (SalaryRankEntity rank : ranks) {
                if (rankIds.contains(rank.getId())) {
                    values.add(new GradeRankValue(grade.getGradeIndex(), rank.getRankIndex()));
                }
            }
        }
        return values;
    }

    /**
     * @return 薪等序号到名称
     */
    public static Map<Integer, String> getGradeIndexNameMap(List<SalaryGradeEntity> grades) {
        Map<Integer, String> names = new LinkedHashMap<>(grades.size());
        // If a grade index repeats, the last grade's name is kept.
        grades.forEach(grade -> names.put(grade.getGradeIndex(), grade.getGradeName()));
        return names;
    }

    /**
     * @return 薪档序号到名称
     */
    public static Map<Integer, String> getRankIndexNameMap(List<SalaryRankEntity> ranks) {
        Map<Integer, String> names = new LinkedHashMap<>(ranks.size());
        ranks.forEach(rank -> names.put(rank.getRankIndex(), rank.getRankName()));
        return names;
    }

    /**
     * 范围的文字：各薪等以“、”分隔；使用薪档且薪等只含部分薪档时，薪等后括号列出其薪档，如 G1、G2（R1、R2）
     *
     * @param values    范围的各格
     * @param rankCount 标准的薪档数
     * @param gradeNames 薪等序号到名称
     * @param rankNames  薪档序号到名称
     * @param isUseRank  是否使用薪档
     * @return 范围的文字
     */
    public static String getRangeNamesByRangeCode(List<GradeRankValue> values, int rankCount, Map<Integer, String> gradeNames,
        Map<Integer, String> rankNames, boolean isUseRank) {
        Map<Integer, List<Integer>> gradeRanks = new LinkedHashMap<>(8);
        for (GradeRankValue value : values) {
            // Cells are grouped by grade index in first-seen order. Rank index 0 creates the
            // grade's entry but adds no rank, so that grade counts as whole.
            List<Integer> rankIndexes = gradeRanks.computeIfAbsent(value.getGradeIndex(), key -> new ArrayList<>(4));
            if (value.getRankIndex() != 0) {
                rankIndexes.add(value.getRankIndex());
            }
        }
        List<String> parts = new ArrayList<>(gradeRanks.size());
        gradeRanks.forEach((gradeIndex, rankIndexes) -> {
            String part = gradeNames.get(gradeIndex);
            // Ranks are listed only when ranks are used and the grade has some, but fewer than
            // rankCount. For example, cells (1,1), (1,2), (2,1) with rankCount 2 and names G1, G2,
            // R1, R2 give G1、G2（R1）.
            if (isUseRank && !rankIndexes.isEmpty() && rankIndexes.size() < rankCount) {
                part += "（" + rankIndexes.stream().map(rankNames::get).collect(Collectors.joining("、")) + "）";
            }
            parts.add(part);
        });
        return String.join("、", parts);
    }
}
