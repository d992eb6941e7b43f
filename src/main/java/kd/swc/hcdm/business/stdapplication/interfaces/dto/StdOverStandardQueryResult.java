/*
 * Holds the result of one over-standard check: the caller's unionId, which pairs it with its
 * request, and the OverStandardTypeEnum that says whether the amount is above the maximum, below
 * the minimum or within the limit.
 */
package kd.swc.hcdm.business.stdapplication.interfaces.dto;

import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;

/**
 * 超标类型查询结果
 */
public class StdOverStandardQueryResult {

    private String unionId;
    private OverStandardTypeEnum overStandardTypeEnum;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public OverStandardTypeEnum getOverStandardTypeEnum() {
        return overStandardTypeEnum;
    }

    public void setOverStandardTypeEnum(OverStandardTypeEnum overStandardTypeEnum) {
        this.overStandardTypeEnum = overStandardTypeEnum;
    }
}
