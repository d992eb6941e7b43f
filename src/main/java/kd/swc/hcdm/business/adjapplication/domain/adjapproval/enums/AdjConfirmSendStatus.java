/*
 * Maps the two send states of a confirmation person to the string codes kept in its issend field,
 * each with a multilingual display name. It also turns a stored code back into its constant.
 */
package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 调薪确认发送状态（调薪确认人的 issend）
 */
public enum AdjConfirmSendStatus {

    /**
     * 待发送
     */
    NOT_SENT("0", new MultiLangEnumBridge("待发送", "AdjConfirmSendStatus_0", "swc-hcdm-business")),
    /**
     * 已发送
     */
    HAS_SENT("1", new MultiLangEnumBridge("已发送", "AdjConfirmSendStatus_1", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmSendStatus(String code, MultiLangEnumBridge nameParam) {
        this.code = code;
        this.nameParam = nameParam;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getNameParam() {
        return nameParam;
    }

    /**
     * The status of the code, or null for a code that is none of them.
     */
    public static AdjConfirmSendStatus getByCode(String code) {
        // Linear scan over the two constants. equals is called on the constant's own non-null
        // code, so a null argument returns null instead of throwing.
        for (AdjConfirmSendStatus status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
