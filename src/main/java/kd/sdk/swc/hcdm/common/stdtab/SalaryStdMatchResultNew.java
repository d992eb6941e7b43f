/*
 * Result of matching one file version plus item to a salary standard. It gives the structure,
 * table and coefficient versions, the grade and rank, the grade/rank range and the matching
 * settings. It also holds the person property values used, and, when nothing matched, the reason
 * in stdTableNotFoundType.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.util.List;
import java.util.Map;

/**
 * 档案版本 + 定调薪项目匹配薪酬标准的结果；未匹配到时 stdTableNotFoundType 给出原因
 */
public class SalaryStdMatchResultNew {

    private String unionId;
    private Long stdScmVid;
    /**
     * Table version id; may be null when no table matched.
     */
    private Long stdTableVid;
    /**
     * Spelled coefficientVid, unlike coeficientVid in SalaryCountAmountMatchParam.
     */
    private Long coefficientVid;
    private Long gradeId;
    private Long rankId;
    /**
     * Long key to a list of Long ids describing the allowed grade/rank range.
     */
    private Map<Long, List<Long>> rangeData;
    /**
     * Kept as a String, not a boolean, matching SalaryCountAmountMatchParam.
     */
    private String isMatchGradeRank;
    private String matchStrategy;
    private String excessControl;
    /**
     * Long key to the person's value for that key, of any type.
     */
    private Map<Long, Object> personPropValue;
    private StdTabNotFoundType stdTableNotFoundType;

    /**
     * @return 参数的 unionId（按任职经历匹配时）
     */
    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdScmVid() {
        return stdScmVid;
    }

    public void setStdScmVid(Long stdScmVid) {
        this.stdScmVid = stdScmVid;
    }

    public Long getStdTableVid() {
        return stdTableVid;
    }

    public void setStdTableVid(Long stdTableVid) {
        this.stdTableVid = stdTableVid;
    }

    public Long getCoefficientVid() {
        return coefficientVid;
    }

    public void setCoefficientVid(Long coefficientVid) {
        this.coefficientVid = coefficientVid;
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

    public Map<Long, List<Long>> getRangeData() {
        return rangeData;
    }

    public void setRangeData(Map<Long, List<Long>> rangeData) {
        this.rangeData = rangeData;
    }

    public String getIsMatchGradeRank() {
        return isMatchGradeRank;
    }

    public void setIsMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public String getExcessControl() {
        return excessControl;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    public Map<Long, Object> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, Object> personPropValue) {
        this.personPropValue = personPropValue;
    }

    /**
     * Reason no standard table matched; left null unless set.
     */
    public StdTabNotFoundType getStdTableNotFoundType() {
        return stdTableNotFoundType;
    }

    public void setStdTableNotFoundType(StdTabNotFoundType stdTableNotFoundType) {
        this.stdTableNotFoundType = stdTableNotFoundType;
    }
}
