/*
 * Gives the string codes for where an amount falls against the standard: "0" within it, "1" above
 * the maximum, "2" below the minimum.
 */
package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * 超标类型
 */
public enum OverStandardTypeEnum {

    /**
     * 未超标
     */
    WITHIN_LIMIT("0"),

    /**
     * 高于标准上限
     */
    ABOVE_MAX("1"),

    /**
     * 低于标准下限
     */
    BELOW_MIN("2");

    private final String code;

    OverStandardTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
