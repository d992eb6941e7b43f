package kd.swc.hcdm.common.enums;

/**
 * 九宫格及小K分析的来源页面
 * The page that opens the nine-grid chart or the little-K analysis.
 */
public enum AdjNineGridSourceEnum {

    /** 定调薪申请单 */
    ADJAPPROVEBILL
}
