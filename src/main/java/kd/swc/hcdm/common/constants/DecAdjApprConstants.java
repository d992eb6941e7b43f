/*
 * Holds the string keys of adjustment-bill header and detail fields, so code refers to these
 * constants instead of literal field names.
 */
package kd.swc.hcdm.common.constants;

/**
 * 定调薪申请单常量
 */
public final class DecAdjApprConstants {

    /**
     * 明细字段：备注
     */
    public static final String KEY_REMARK = "remark";

    /**
     * 明细字段：调薪原因
     */
    public static final String KEY_REASON = "reason";

    /**
     * 单据字段：汇率日期
     */
    public static final String KEY_EXCHANGERATEDATE = "exchangeratedate";

    /**
     * 单据字段：汇率表
     */
    public static final String KEY_EXCTABLE = "exctable";

    /**
     * 明细字段：薪酬标准币种下的逻辑金额
     */
    public static final String KEY_AMOUNTLOGIC = "amountlogic";

    /**
     * Private, so the class is never instantiated; only its constants are used.
     */
    private DecAdjApprConstants() {
    }
}
