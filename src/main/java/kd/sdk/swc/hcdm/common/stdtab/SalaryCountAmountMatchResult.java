/*
 * Output of an amount match. It holds the unionId, the matched grade and rank ids, and the grade
 * interval figures.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 按金额匹配薪等薪级的结果：薪等、薪档和薪等区间（gradeMin、gradeMax、gradeMiddle，薪酬标准币种）
 */
public class SalaryCountAmountMatchResult {

    private String unionId;
    /**
     * Boxed Long, so it may be null when no grade was matched.
     */
    private Long gradeId;
    private Long rankId;
    /**
     * Keyed by Long; each inner map holds BigDecimal values under string keys, which the class doc
     * names gradeMin, gradeMax and gradeMiddle.
     */
    private Map<Long, Map<String, BigDecimal>> gradeIntervalInfo;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getGradeId() {
        return gradeId;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
    }

    public Long getRankId() {
        return rankId;
    }

    public void setRankId(Long rankId) {
        this.rankId = rankId;
    }

    public Map<Long, Map<String, BigDecimal>> getGradeIntervalInfo() {
        return gradeIntervalInfo;
    }

    public void setGradeIntervalInfo(Map<Long, Map<String, BigDecimal>> gradeIntervalInfo) {
        this.gradeIntervalInfo = gradeIntervalInfo;
    }
}
