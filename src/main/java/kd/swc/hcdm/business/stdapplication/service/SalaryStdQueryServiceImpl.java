package kd.swc.hcdm.business.stdapplication.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;

/**
 * 薪酬标准查询服务的实现（META-INF/services 中注册）
 */
public class SalaryStdQueryServiceImpl implements SalaryStdQueryService {

    @Override
    public Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        Map<String, String> names = new HashMap<>(params.size());
        for (StdRangeNameFormatParam param : params) {
            String rel = JSON.toJSONString(param.getRangeData());
            GradeAndRankNameEntity nameEntity =
                GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(Collections.singletonList(rel));
            AmountStdRangeEntity range =
                GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(rel, param.isUseRank(), nameEntity);
            names.put(param.getUnionId(),
                GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(range), nameEntity));
        }
        return names;
    }
}
