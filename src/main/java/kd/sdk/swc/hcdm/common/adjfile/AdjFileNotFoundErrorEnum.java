/*
 * Two reasons a file version lookup can fail, each holding a multilingual text bridge for display.
 */
package kd.sdk.swc.hcdm.common.adjfile;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 没有匹配到档案版本的原因
 */
public enum AdjFileNotFoundErrorEnum {

    /**
     * 生效日期下没有有效的档案版本
     */
    NO_VERSION_IN_BSED(new MultiLangEnumBridge("生效日期下没有有效的档案版本", "AdjFileNotFoundErrorEnum_0",
        "swc-hcdm-common")),

    /**
     * 档案版本在失效日期前已失效
     */
    VERSION_NOT_COVER_BSLED(new MultiLangEnumBridge("档案版本在失效日期前已失效", "AdjFileNotFoundErrorEnum_1",
        "swc-hcdm-common"));

    /**
     * The bridge holds the default text, a resource id and the resource name swc-hcdm-common, from
     * which localized text is resolved.
     */
    private final MultiLangEnumBridge localeName;

    AdjFileNotFoundErrorEnum(MultiLangEnumBridge localeName) {
        this.localeName = localeName;
    }

    public MultiLangEnumBridge getLocaleName() {
        return localeName;
    }
}
