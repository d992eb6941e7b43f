/*
 * Holds the result of a salary-standard amount query as plain mutable fields. These are a string
 * key plus an amount and the grade's minimum, maximum and middle amounts as BigDecimal, and each
 * stays null until its setter is called.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.math.BigDecimal;

/**
 * 薪酬标准金额查询结果：薪等薪档的金额及薪等区间（薪酬标准币种）
 */
public class StdAmountAndSalaryCountQueryResult {

    private String unionId;
    /**
     * BigDecimal keeps the decimal scale of the value; compare amounts with compareTo, since
     * equals also compares scale, so 1.0 and 1.00 are not equal.
     */
    private BigDecimal amount;
    private BigDecimal gradeMinAmount;
    private BigDecimal gradeMaxAmount;
    private BigDecimal gradeMiddleAmount;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getGradeMinAmount() {
        return gradeMinAmount;
    }

    public void setGradeMinAmount(BigDecimal gradeMinAmount) {
        this.gradeMinAmount = gradeMinAmount;
    }

    public BigDecimal getGradeMaxAmount() {
        return gradeMaxAmount;
    }

    public void setGradeMaxAmount(BigDecimal gradeMaxAmount) {
        this.gradeMaxAmount = gradeMaxAmount;
    }

    public BigDecimal getGradeMiddleAmount() {
        return gradeMiddleAmount;
    }

    public void setGradeMiddleAmount(BigDecimal gradeMiddleAmount) {
        this.gradeMiddleAmount = gradeMiddleAmount;
    }
}
