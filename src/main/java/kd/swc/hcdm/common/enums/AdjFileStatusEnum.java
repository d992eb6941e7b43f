/*
 * Maps the one-letter status codes of an adjustment file to localized display names; getCode gives
 * the stored letter.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪档案的状态（hcdm_adjfileinfo.status）
 */
public enum AdjFileStatusEnum {

    /** 暂存 */
    TEMP("A", "暂存", "AdjFileStatusEnum_0"),

    /** 已提交 */
    SUBMITTED("B", "已提交", "AdjFileStatusEnum_1"),

    /** 已审核 */
    AUDITED("C", "已审核", "AdjFileStatusEnum_2"),

    /** 已失效 */
    UNABLE("D", "已失效", "AdjFileStatusEnum_3"),

    /** 已废弃 */
    ABANDONED("E", "已废弃", "AdjFileStatusEnum_4");

    private final String code;

    private final String name;

    private final String resourceId;

    AdjFileStatusEnum(String code, String name, String resourceId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 状态编码
     * @return 状态名称，未知编码时为编码本身
     */
    public static String getDisplayNameByCode(String code) {
        // The name is loaded by resource id from the swc-hcdm-common project, with the Chinese
        // name as the default. For example, "C" gives the text for 已审核. An unknown code such as
        // "Z" comes back unchanged, and null matches nothing, so null is returned.
        for (AdjFileStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.name, status.resourceId, "swc-hcdm-common");
            }
        }
        return code;
    }
}
