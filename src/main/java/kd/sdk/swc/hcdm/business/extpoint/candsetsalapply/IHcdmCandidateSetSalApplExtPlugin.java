package kd.sdk.swc.hcdm.business.extpoint.candsetsalapply;

import java.util.Map;

/**
 * 候选人定薪申请扩展插件
 */
public interface IHcdmCandidateSetSalApplExtPlugin {

    /**
     * 添加表头字段到人员分录字段的映射：表头字段修改后，其值同步写入人员分录的对应字段；打开单据时人员分录的值带出到表头
     *
     * @param fieldMap 表头字段 -> 人员分录字段
     */
    void addFields(Map<String, String> fieldMap);
}
