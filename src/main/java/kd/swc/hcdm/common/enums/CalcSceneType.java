/*
 * Names the three scenes in which adjustment amounts are recalculated, each with a one-character
 * string code read through getCode.
 */
package kd.swc.hcdm.common.enums;

/**
 * 调薪计算场景
 */
public enum CalcSceneType {

    /**
     * Excel 导入新增
     */
    EXCEL_IMPORT_ADD("1"),

    /**
     * Excel 导入覆盖
     */
    EXCEL_IMPORT_UPDATE("2"),

    /**
     * 页面修改
     */
    PAGE_CALC("3");

    private final String code;

    CalcSceneType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
