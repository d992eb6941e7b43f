package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 调薪确认方式（调薪确认人的 confirmtype）；未确认的人员没有确认方式
 */
public enum AdjConfirmConfirmType {

    /**
     * 线下处理：由申请单处理人线下确认
     */
    OFF_LINE("2", new MultiLangEnumBridge("线下处理", "AdjConfirmConfirmType_0", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmConfirmType(String code, MultiLangEnumBridge nameParam) {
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
     * The type of the code, or null when the person has no such type (not yet confirmed, or
     * confirmed online).
     */
    public static AdjConfirmConfirmType getByCode(String code) {
        for (AdjConfirmConfirmType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
