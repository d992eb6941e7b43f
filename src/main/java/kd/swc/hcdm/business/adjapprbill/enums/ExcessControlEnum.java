/*
 * Holds the excess-control rule codes. At present there is a single rule, cannot exceed the
 * standard, with code "1".
 */
package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * 超标管控规则（薪酬体系中项目的设置）
 */
public enum ExcessControlEnum {

    /**
     * 不可超标
     */
    CANNOT_EXCCONTROL("1");

    private final String code;

    ExcessControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
