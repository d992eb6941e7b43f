/*
 * Two attribution types for a salary reason, each with a code ("1" or "2"), a default name and a
 * resource id. getByCode turns a stored code into a constant, and getDisplayName returns localized
 * text.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjfile;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪归属类型（定调薪原因的归属）
 */
public enum AdjAttributionType {

    /**
     * 定薪
     */
    DECATTRTYPE("1", "定薪", "AdjAttributionType_0"),

    /**
     * 调薪
     */
    ADJATTRTYPE("2", "调薪", "AdjAttributionType_1");

    private final String code;
    private final String name;
    private final String resourceId;

    AdjAttributionType(String code, String name, String resourceId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the text for resourceId from the swc-hcdm-business resource, passing name as the
     * default text.
     */
    public String getDisplayName() {
        return ResManager.loadKDString(name, resourceId, "swc-hcdm-business");
    }

    /**
     * @param code 编码
     * @return 编码对应的类型，未知编码返回 null
     */
    public static AdjAttributionType getByCode(String code) {
        // Linear scan over the two constants in declaration order.
        for (AdjAttributionType type : values()) {
            // equals is called on the constant's code, so a null argument compares false and ends
            // in null rather than an exception.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
