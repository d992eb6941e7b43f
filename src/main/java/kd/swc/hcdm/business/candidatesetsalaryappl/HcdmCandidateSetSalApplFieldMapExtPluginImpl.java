/*
 * Default implementation of the field-map extension point that leaves the given map untouched, so
 * only extension plugins add mappings.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.Map;

import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;

/**
 * 候选人定薪申请字段映射扩展的默认实现：标准产品的表头字段已由表单自行同步到人员分录，默认不添加映射，由扩展插件添加
 */
public class HcdmCandidateSetSalApplFieldMapExtPluginImpl implements IHcdmCandidateSetSalApplExtPlugin {

    @Override
    public void addFields(Map<String, String> fieldMap) {
        // 标准产品没有需要额外同步的字段
    }
}
