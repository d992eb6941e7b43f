/*
 * Entry point for matching salary standards per salary adjustment file version and item. Each call
 * fetches the AdjApprovalApplicationService from DomainFactory and returns its batch result
 * unchanged, so all matching rules live in that service.
 */
package kd.swc.hcdm.business.matchprop;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;

/**
 * 薪酬标准匹配
 */
public class SalaryStdMatchManager {

    /**
     * 按定调薪档案版本和定调薪项目匹配薪酬标准
     *
     * @param params 档案版本、项目、生效日期、薪酬体系版本
     * @return 档案版本 id 到（项目 id 到匹配结果），未匹配到时结果给出原因
     */
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTableWithAdjFile(
        List<MatchStdTableWithAdjFileParam> params) {
        // The service is looked up on every call; nothing is cached in this class.
        return DomainFactory.getInstance(AdjApprovalApplicationService.class).batchMatchStdTable(params);
    }
}
