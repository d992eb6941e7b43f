/*
 * Implements the salary standard query service contract. Most methods load the referenced tables
 * once through SalaryStdTabService and read their dataentry rows; the rest delegate to
 * GradeRankHelper, GradeAndRankNameHelper, AdjApprovalApplicationService or
 * SalaryStdApplicationService. Range names are built by turning range data into JSON text for the
 * name helper. revisionStdTableData edits the loaded table objects in memory and saves each
 * touched table once at the end. Cells are found by item, grade and rank id, with null ids read as
 * 0.
 */
package kd.swc.hcdm.business.stdapplication.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准查询服务的实现（META-INF/services 中注册）
 */
public class SalaryStdQueryServiceImpl implements SalaryStdQueryService {

    private final SalaryStdTabService stdTabService = new SalaryStdTabService();

    private final SalaryStdApplicationService stdApplicationService = new SalaryStdApplicationService();

    @Override
    public Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        // A repeated unionId overwrites the earlier entry, so the last parameter wins.
        Map<String, String> names = new HashMap<>(params.size());
        for (StdRangeNameFormatParam param : params) {
            // Name lookup, range conversion and formatting all use this one JSON text and the same
            // name entity.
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

    @Override
    public List<SalaryStdMatchResultNew> batchMatchStdTableWithDepEmp(List<StdMatchParamWithDepEmp> params) {
        AdjApprovalApplicationService service = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        SWCDataServiceHelper scmHelper = new SWCDataServiceHelper(AdjApprovalApplicationService.ENTITY_STD_SCM);
        List<SalaryStdMatchResultNew> results = new ArrayList<>(params.size());
        for (StdMatchParamWithDepEmp param : params) {
            SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
            result.setUnionId(param.getUnionId());
            results.add(result);
            // Each parameter runs its own single-record query for the structure version, selecting
            // id and entryentity.
            DynamicObject scmVersion = scmHelper.queryOne("id,entryentity", param.getStdScmId());
            if (scmVersion == null) {
                // A missing version is reported through NOSTDSCM_INBSED and gets no further
                // matching.
                result.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
                continue;
            }
            result.setStdScmVid(scmVersion.getLong("id"));
            // matchInStdScm fills in the same result object that was already added to the list.
            service.matchInStdScm(result, scmVersion, param.getSalayStructureId(), param.getStandardItemId());
            // Person property values are kept only when matching set no not-found type. They are
            // copied into a new map, so later changes to the caller's map do not reach the result.
            if (result.getStdTableNotFoundType() == null && param.getPersonPropValue() != null) {
                result.setPersonPropValue(new HashMap<>(param.getPersonPropValue()));
            }
        }
        return results;
    }

    @Override
    public Map<Long, Map<Long, SalaryRankEntity>> getRankInfo(List<Long> stdTableIds) {
        // The ids go through a HashSet, so repeated ids are queried once.
        return GradeRankHelper.queryRankData(new HashSet<>(stdTableIds));
    }

    @Override
    public Map<Long, Map<Long, SalaryGradeEntity>> getGradeInfo(List<Long> stdTableIds) {
        return GradeRankHelper.queryGradeData(new HashSet<>(stdTableIds));
    }

    @Override
    public Map<Long, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            params.stream().map(StdTableDataQueryParam::getStdTableId).collect(Collectors.toSet()));
        // Tables keep the order of their first parameter. Several parameters for one table append
        // to the same list, so its rows can appear more than once.
        Map<Long, List<SalaryStdDataEntity>> datas = new LinkedHashMap<>(params.size());
        for (StdTableDataQueryParam param : params) {
            DynamicObject std = stdMap.get(param.getStdTableId());
            // A table that is not found is left out of the map.
            if (std == null) {
                continue;
            }
            List<SalaryStdDataEntity> stdDatas = datas.computeIfAbsent(param.getStdTableId(), key -> new ArrayList<>(16));
            for (DynamicObject row : std.getDynamicObjectCollection("dataentry")) {
                List<Long> itemIds = param.getItemIds();
                // Null or empty itemIds means every row of the table.
                if (itemIds == null || itemIds.isEmpty() || itemIds.contains(row.getLong("standarditem.id"))) {
                    stdDatas.add(toDataEntity(param.getStdTableId(), row));
                }
            }
        }
        return datas;
    }

    @Override
    public Map<String, Map<Long, List<Long>>> matchRangeWithStdTableId(List<SimpleStdRangeMatchParam> params) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            params.stream().map(SimpleStdRangeMatchParam::getStdTableId).collect(Collectors.toSet()));
        Map<String, Map<Long, List<Long>>> ranges = new LinkedHashMap<>(params.size());
        for (SimpleStdRangeMatchParam param : params) {
            DynamicObject std = stdMap.get(param.getStdTableId());
            // A table that is not found still gets an entry with an empty range, so every unionId
            // appears.
            ranges.put(param.getUnionId(), std == null ? new HashMap<>(1)
                : AdjApprovalApplicationService.getRangeData(std, param.getItemId()));
        }
        return ranges;
    }

    @Override
    public Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdItemMap) {
        return stdApplicationService.getSalaryItemUseRankFlag(stdItemMap);
    }

    @Override
    public List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params) {
        return stdApplicationService.matchTableRangeBySalaryCountOrAmount(params);
    }

    @Override
    public Map<String, Object> getStdTableVersionInfo(Long stdTableId) {
        // Returns null when the table does not exist; otherwise header fields in fixed order, with
        // currency and frequency given as ids.
        DynamicObject std = stdTabService.queryStdObj(Collections.singleton(stdTableId)).get(stdTableId);
        if (std == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>(8);
        info.put("id", std.getLong("id"));
        info.put("number", std.getString("number"));
        info.put("name", std.getString("name"));
        info.put("currency", std.getLong("currency.id"));
        info.put("frequency", std.getLong("frequency.id"));
        info.put("status", std.getString("status"));
        info.put("enable", std.getString("enable"));
        return info;
    }

    @Override
    public List<SalaryStdDataEntity> revisionStdTableData(List<SalaryStdDataEntity> datas) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            datas.stream().map(SalaryStdDataEntity::getStdTableId).collect(Collectors.toSet()));
        List<SalaryStdDataEntity> revised = new ArrayList<>(datas.size());
        for (SalaryStdDataEntity data : datas) {
            DynamicObject std = stdMap.get(data.getStdTableId());
            // The cell is the first row matching item, grade and rank exactly. Data for a missing
            // table or cell is skipped and not returned.
            DynamicObject cell = std == null ? null : std.getDynamicObjectCollection("dataentry").stream()
                .filter(row -> row.getLong("standarditem.id") == value(data.getItemId())
                    && row.getLong("grade.id") == value(data.getGradeId()) && row.getLong("rank.id") == value(data.getRankId()))
                .findFirst().orElse(null);
            if (cell == null) {
                continue;
            }
            if (data.getSalaryCount() != null) {
                // Only salarycount is set on the single cell, and a null value leaves it as it
                // was.
                cell.set("salarycount", data.getSalaryCount());
            }
            // min, middle and max are written to every row with the same item and grade, so all
            // rank rows of that grade keep one interval. Null values leave those fields as they
            // were.
            for (DynamicObject row : std.getDynamicObjectCollection("dataentry")) {
                if (row.getLong("standarditem.id") == value(data.getItemId()) && row.getLong("grade.id") == value(data.getGradeId())) {
                    setIfGiven(row, "min", data.getMin());
                    setIfGiven(row, "middle", data.getMiddle());
                    setIfGiven(row, "max", data.getMax());
                }
            }
            // The returned entity is read from the cell after the edits.
            revised.add(toDataEntity(data.getStdTableId(), cell));
        }
        SWCDataServiceHelper stdHelper = new SWCDataServiceHelper(SalaryStdTabService.ENTITY_SALARY_STD);
        // The loaded table objects hold every edit, so each touched table is saved once after all
        // data is applied. Tables with no matched cell are not saved, and later data for the same
        // cell overrides earlier data.
        revised.stream().map(SalaryStdDataEntity::getStdTableId).distinct().forEach(stdId -> stdHelper.saveOne(stdMap.get(stdId)));
        return revised;
    }

    private static void setIfGiven(DynamicObject row, String field, Object value) {
        if (value != null) {
            row.set(field, value);
        }
    }

    private static SalaryStdDataEntity toDataEntity(Long stdTableId, DynamicObject row) {
        SalaryStdDataEntity entity = new SalaryStdDataEntity();
        entity.setStdTableId(stdTableId);
        entity.setItemId(row.getLong("standarditem.id"));
        // Ids of 0 are returned as null, so callers see a missing grade or rank as null.
        entity.setGradeId(row.getLong("grade.id") == 0L ? null : row.getLong("grade.id"));
        entity.setRankId(row.getLong("rank.id") == 0L ? null : row.getLong("rank.id"));
        entity.setSalaryCount(row.getBigDecimal("salarycount"));
        entity.setMin(row.getBigDecimal("min"));
        entity.setMiddle(row.getBigDecimal("middle"));
        entity.setMax(row.getBigDecimal("max"));
        return entity;
    }

    private static long value(Long id) {
        return id == null ? 0L : id;
    }
}
