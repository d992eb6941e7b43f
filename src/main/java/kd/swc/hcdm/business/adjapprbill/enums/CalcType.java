/*
 * Maps each adjustment calculation method to the string code stored in dy_calctype.
 */
package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * 调薪计算方式（明细行 dy_calctype）
 */
public enum CalcType {

    /**
     * 按比例
     */
    RATIO("1"),

    /**
     * 按金额
     */
    AMOUNT("2"),

    /**
     * 按薪等薪档
     */
    GRADE_RANK("3");

    private final String code;

    CalcType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 编码
     * @return 编码对应的计算方式，编码为空或未知时返回 null
     */
    public static CalcType getByCode(String code) {
        // The constant's code is never null, so a null input simply matches nothing. For example,
        // "2" gives AMOUNT, and an unknown code gives null.
        for (CalcType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
