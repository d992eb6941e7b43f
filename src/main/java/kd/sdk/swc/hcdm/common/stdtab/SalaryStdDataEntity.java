/*
 * One cell of a salary standard table. It holds the table, item, grade and optional rank ids, the
 * standard amount and the grade's min, middle and max, all in the standard's currency.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.math.BigDecimal;

/**
 * 薪酬标准数据：薪酬标准表中一个定调薪项目、薪等、薪档（不分薪档时为空）的标准金额，及该薪等的区间（薪酬标准币种）
 */
public class SalaryStdDataEntity {

    private Long stdTableId;
    private Long itemId;
    private Long gradeId;
    /**
     * Null for a grade that has no ranks.
     */
    private Long rankId;
    /**
     * Standard amount for this item, grade and rank.
     */
    private BigDecimal salaryCount;
    /**
     * min, middle and max describe the grade's interval, not the single rank.
     */
    private BigDecimal min;
    private BigDecimal middle;
    private BigDecimal max;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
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

    public BigDecimal getSalaryCount() {
        return salaryCount;
    }

    public void setSalaryCount(BigDecimal salaryCount) {
        this.salaryCount = salaryCount;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMiddle() {
        return middle;
    }

    public void setMiddle(BigDecimal middle) {
        this.middle = middle;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }
}
