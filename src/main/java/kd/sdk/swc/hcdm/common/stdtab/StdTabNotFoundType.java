/*
 * Enumerates why a salary standard could not be matched. Each constant holds a multilingual
 * message bridge of default text, resource key and resource project for display, and the constant
 * name doubles as its code.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 未匹配到薪酬标准的原因
 */
public enum StdTabNotFoundType {

    /**
     * 生效日期下没有有效的薪酬体系版本
     */
    NOSTDSCM_INBSED(new MultiLangEnumBridge("当前所选生效日期下没有匹配到有效的薪酬体系版本", "StdTabNotFoundType_0",
        "swc-hcdm-common")),

    /**
     * 薪酬体系中没有该定调薪项目
     */
    ITEM_NOTEXIST_INSCM(new MultiLangEnumBridge("定调薪项目不在薪酬体系中", "StdTabNotFoundType_1", "swc-hcdm-common")),

    /**
     * 薪酬标准表不可用
     */
    STD_UNUSEABLE(new MultiLangEnumBridge("薪酬标准表不可用", "StdTabNotFoundType_2", "swc-hcdm-common")),

    /**
     * 薪酬标准表中没有该定调薪项目
     */
    ITEM_NOTEXIST_INSTD(new MultiLangEnumBridge("薪酬标准表中不存在该定调薪项目", "StdTabNotFoundType_3", "swc-hcdm-common")),

    /**
     * 薪酬体系中该定调薪项目未设置薪酬标准表
     */
    ITEM_NOTSETSTD_INSCM(new MultiLangEnumBridge("薪酬体系中该定调薪项目未设置薪酬标准表", "StdTabNotFoundType_4",
        "swc-hcdm-common")),

    /**
     * 生效日期不在薪酬体系版本的有效期内
     */
    BSED_NOTMATCHWITH_SCMVID(new MultiLangEnumBridge("生效日期不在薪酬体系版本的有效期内", "StdTabNotFoundType_5",
        "swc-hcdm-common"));

    /**
     * Resource keys run from StdTabNotFoundType_0 to StdTabNotFoundType_5 in declaration order,
     * all in the swc-hcdm-common project.
     */
    private final MultiLangEnumBridge localeName;

    StdTabNotFoundType(MultiLangEnumBridge localeName) {
        this.localeName = localeName;
    }

    public MultiLangEnumBridge getLocaleName() {
        return localeName;
    }

    /**
     * @return 编码：常量名
     */
    public String getCode() {
        // name() gives the exact constant name, e.g. STD_UNUSEABLE, so renaming a constant changes
        // its code.
        return name();
    }
}
