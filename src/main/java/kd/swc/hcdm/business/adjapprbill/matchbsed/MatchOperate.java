package kd.swc.hcdm.business.adjapprbill.matchbsed;

/**
 * 触发薪酬标准匹配的操作
 */
public enum MatchOperate {

    /**
     * 修改定调薪项目
     */
    CHANGEITEM,

    /**
     * 修改生效日期
     */
    CHANGEBSED,

    /**
     * 导入明细
     */
    IMPORT
}
