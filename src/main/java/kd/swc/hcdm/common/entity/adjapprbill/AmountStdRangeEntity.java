/*
 * Holds the lower and upper ends of a grade/rank range as grade and rank ids. All four are null
 * until set.
 */
package kd.swc.hcdm.common.entity.adjapprbill;

/**
 * 薪等薪档范围：最低和最高的薪等薪档（不用薪档时薪档为空）
 */
public class AmountStdRangeEntity {

    private Long minGradeId;
    /**
     * Pairs with minGradeId, just as maxRankId pairs with maxGradeId; the rank ids stay null when
     * ranks are not used.
     */
    private Long minRankId;
    private Long maxGradeId;
    private Long maxRankId;

    public Long getMinGradeId() {
        return minGradeId;
    }

    public void setMinGradeId(Long minGradeId) {
        this.minGradeId = minGradeId;
    }

    public Long getMinRankId() {
        return minRankId;
    }

    public void setMinRankId(Long minRankId) {
        this.minRankId = minRankId;
    }

    public Long getMaxGradeId() {
        return maxGradeId;
    }

    public void setMaxGradeId(Long maxGradeId) {
        this.maxGradeId = maxGradeId;
    }

    public Long getMaxRankId() {
        return maxRankId;
    }

    public void setMaxRankId(Long maxRankId) {
        this.maxRankId = maxRankId;
    }
}
