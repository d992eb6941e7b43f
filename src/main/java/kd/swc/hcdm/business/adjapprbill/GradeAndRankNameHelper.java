package kd.swc.hcdm.business.adjapprbill;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪等薪档范围的显示名，如 “G1-R1~G2-R2”（不用薪档时 “G1~G2”，只有一档时 “G1-R1”）
 */
public final class GradeAndRankNameHelper {

    private GradeAndRankNameHelper() {
    }

    /**
     * @param gradeRankRels 薪等 id 到薪档 id 的 JSON
     * @return 其中所有薪等、薪档的名称和顺序
     */
    public static GradeAndRankNameEntity getGradeAndRankNameFromMatchGradeRankRel(List<String> gradeRankRels) {
        Set<Long> gradeIds = new HashSet<>(16);
        Set<Long> rankIds = new HashSet<>(16);
        for (String rel : gradeRankRels) {
            Map<Long, List<Long>> range = parse(rel);
            gradeIds.addAll(range.keySet());
            range.values().forEach(rankIds::addAll);
        }
        return names(gradeIds, rankIds);
    }

    /**
     * @param amountStdRanges 薪等薪档范围（AmountStdRangeEntity 的 JSON）
     * @return 其中最低、最高薪等薪档的名称和顺序
     */
    public static GradeAndRankNameEntity getGradeAndRankNameFromAmountStdRange(List<String> amountStdRanges) {
        Set<Long> gradeIds = new HashSet<>(16);
        Set<Long> rankIds = new HashSet<>(16);
        for (String amountStdRange : amountStdRanges) {
            AmountStdRangeEntity range = StringUtils.isBlank(amountStdRange) ? null
                : JSON.parseObject(amountStdRange, AmountStdRangeEntity.class);
            if (range != null) {
                addIfNotNull(gradeIds, range.getMinGradeId(), range.getMaxGradeId());
                addIfNotNull(rankIds, range.getMinRankId(), range.getMaxRankId());
            }
        }
        return names(gradeIds, rankIds);
    }

    /**
     * @param gradeRankRel 薪等 id 到薪档 id 的 JSON，可为 null
     * @param useRank      项目是否使用薪档
     * @param names        薪等、薪档的顺序
     * @return 范围中最低和最高的薪等薪档
     */
    public static AmountStdRangeEntity convertMatchGradeRankRelToAmountStdRange(String gradeRankRel, Boolean useRank,
        GradeAndRankNameEntity names) {
        AmountStdRangeEntity rangeEntity = new AmountStdRangeEntity();
        Map<Long, List<Long>> range = parse(gradeRankRel);
        if (range.isEmpty()) {
            return rangeEntity;
        }
        Comparator<Long> gradeOrder = Comparator.comparingInt(id -> names.getGradeIndexes().getOrDefault(id, 0));
        Comparator<Long> rankOrder = Comparator.comparingInt(id -> names.getRankIndexes().getOrDefault(id, 0));
        Long minGrade = range.keySet().stream().min(gradeOrder).orElse(null);
        Long maxGrade = range.keySet().stream().max(gradeOrder).orElse(null);
        rangeEntity.setMinGradeId(minGrade);
        rangeEntity.setMaxGradeId(maxGrade);
        if (Boolean.TRUE.equals(useRank)) {
            rangeEntity.setMinRankId(first(range.get(minGrade), rankOrder, false));
            rangeEntity.setMaxRankId(first(range.get(maxGrade), rankOrder, true));
        }
        return rangeEntity;
    }

    /**
     * @param amountStdRange 范围（AmountStdRangeEntity 的 JSON）
     * @param names          薪等、薪档的名称
     * @return 显示名，范围为空时为 null
     */
    public static String formatGradeAndRankRangeName(String amountStdRange, GradeAndRankNameEntity names) {
        AmountStdRangeEntity range = JSON.parseObject(amountStdRange, AmountStdRangeEntity.class);
        if (range == null || range.getMinGradeId() == null) {
            return null;
        }
        String min = rangeName(range.getMinGradeId(), range.getMinRankId(), names);
        String max = rangeName(range.getMaxGradeId(), range.getMaxRankId(), names);
        return min.equals(max) ? min : min + "~" + max;
    }

    private static String rangeName(Long gradeId, Long rankId, GradeAndRankNameEntity names) {
        String gradeName = names.getGradeNames().get(gradeId);
        return rankId == null ? gradeName : gradeName + "-" + names.getRankNames().get(rankId);
    }

    private static Long first(Collection<Long> ids, Comparator<Long> order, boolean max) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return max ? ids.stream().max(order).orElse(null) : ids.stream().min(order).orElse(null);
    }

    private static GradeAndRankNameEntity names(Set<Long> gradeIds, Set<Long> rankIds) {
        GradeAndRankNameEntity entity = new GradeAndRankNameEntity();
        entity.setGradeNames(new HashMap<>(gradeIds.size()));
        entity.setGradeIndexes(new HashMap<>(gradeIds.size()));
        entity.setRankNames(new HashMap<>(rankIds.size()));
        entity.setRankIndexes(new HashMap<>(rankIds.size()));
        for (DynamicObject grade : query(GradeRankHelper.ENTITY_GRADE, gradeIds)) {
            entity.getGradeNames().put(grade.getLong("id"), grade.getString("name"));
            entity.getGradeIndexes().put(grade.getLong("id"), grade.getInt("entryseq"));
        }
        for (DynamicObject rank : query(GradeRankHelper.ENTITY_RANK, rankIds)) {
            entity.getRankNames().put(rank.getLong("id"), rank.getString("name"));
            entity.getRankIndexes().put(rank.getLong("id"), rank.getInt("entryseq"));
        }
        return entity;
    }

    private static void addIfNotNull(Set<Long> ids, Long... values) {
        for (Long value : values) {
            if (value != null) {
                ids.add(value);
            }
        }
    }

    private static Map<Long, List<Long>> parse(String gradeRankRel) {
        if (StringUtils.isBlank(gradeRankRel)) {
            return new HashMap<>(1);
        }
        return JSON.parseObject(gradeRankRel, new TypeReference<Map<Long, List<Long>>>() {
        }, Feature.OrderedField);
    }

    private static DynamicObject[] query(String entity, Set<Long> ids) {
        return new SWCDataServiceHelper(entity).query("id,name,entryseq", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
