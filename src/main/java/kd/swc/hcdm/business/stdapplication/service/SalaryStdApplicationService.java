/*
 * Answers salary standard lookups against standard tables loaded through SalaryStdTabService. It
 * picks a grade and rank from a range, reads a cell's amount and grade interval, and classifies an
 * amount against the interval a person range spans. It also groups contrast properties, reads each
 * item's use-rank flag, and matches an amount back to a grade and rank. Most public methods load
 * every referenced table in one queryStdObj call and then read that table's entry rows for each
 * parameter. Grade and rank order comes from the index maps of GradeRankHelper, and
 * getCoefficientValue supplies the multiplier applied to intervals and amounts.
 */
package kd.swc.hcdm.business.stdapplication.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准应用服务。薪酬标准表（hcdm_salarystandard）的 itementry 列出项目及其是否使用薪档（userank），dataentry
 * 按项目、薪等、薪档给出标准金额 salarycount 和薪等区间 min、middle、max（薪酬标准币种）；薪等薪档的顺序取自
 * GradeRankHelper。系数（hcdm_coefficient 的 coefficientvalue）按倍数作用于标准金额和区间。
 */
public class SalaryStdApplicationService {

    /**
     * 匹配策略：取范围内最高的薪等薪档；其他值取最低的
     */
    public static final String MATCH_STRATEGY_MAX = "2";

    private final SalaryStdTabService stdTabService = new SalaryStdTabService();

    /**
     * 从薪等薪档范围中按匹配策略取薪等薪档
     *
     * @param rangeData     薪等 id 到薪档 id
     * @param stdId         薪酬标准
     * @param matchStrategy 匹配策略
     * @return 薪等、薪档，范围为空时都为 null；薪等下没有薪档时薪档为 null
     */
    public Pair<Long, Long> getMinOrMaxGradeAndRankIdFromRel(Map<Long, List<Long>> rangeData, Long stdId,
        String matchStrategy) {
        // A null or empty range returns a pair of two nulls without querying grade or rank data.
        if (rangeData == null || rangeData.isEmpty()) {
            return new Pair<>(null, null);
        }
        Set<Long> stdIds = Collections.singleton(stdId);
        // Grade and rank data are fetched for this one standard only. An unknown standard gives
        // empty maps, so every id then orders as index 0.
        Map<Long, SalaryGradeEntity> grades = GradeRankHelper.queryGradeData(stdIds).getOrDefault(stdId, new HashMap<>());
        Map<Long, SalaryRankEntity> ranks = GradeRankHelper.queryRankData(stdIds).getOrDefault(stdId, new HashMap<>());
        boolean max = MATCH_STRATEGY_MAX.equals(matchStrategy);
        // Grade ids missing from the grade data compare as index 0. For example, keys 11 (index 3)
        // and 12 (index 1) give 12 for the lowest strategy and 11 for MATCH_STRATEGY_MAX.
        Long gradeId = pick(rangeData.keySet(), id -> grades.containsKey(id) ? grades.get(id).getGradeIndex() : 0, max);
        // The rank is chosen only among the ranks listed under the chosen grade. A null or empty
        // list leaves the rank null.
        List<Long> rankIds = rangeData.get(gradeId);
        Long rankId = rankIds == null || rankIds.isEmpty() ? null
            : pick(rankIds, id -> ranks.containsKey(id) ? ranks.get(id).getRankIndex() : 0, max);
        return new Pair<>(gradeId, rankId);
    }

    /**
     * Returns the id with the highest index from the function when max is true, otherwise the
     * lowest. ids must not be empty, because Collections.max and min throw NoSuchElementException
     * on an empty collection.
     */
    private static Long pick(java.util.Collection<Long> ids, java.util.function.ToIntFunction<Long> index, boolean max) {
        Comparator<Long> order = Comparator.comparingInt(index);
        return max ? Collections.max(ids, order) : Collections.min(ids, order);
    }

    /**
     * 查询薪等薪档的标准金额及薪等区间；没有标准数据的参数不返回结果
     */
    public List<StdAmountAndSalaryCountQueryResult> queryAmountAndSalaryCount(List<StdAmountQueryParam> params) {
        // All referenced tables load in one query. A parameter whose table is absent gets a null
        // table, so findDataRow finds no row.
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            params.stream().map(StdAmountQueryParam::getStdTabId).collect(Collectors.toSet()));
        List<StdAmountAndSalaryCountQueryResult> results = new ArrayList<>(params.size());
        for (StdAmountQueryParam param : params) {
            // Null item, grade or rank ids become 0, so they match cells stored without that
            // dimension; for example, a cell of an item that does not use ranks has rank 0.
            DynamicObject row = findDataRow(stdMap.get(param.getStdTabId()), value(param.getItemId()),
                value(param.getGradeId()), value(param.getRankId()));
            // A parameter without a matching cell adds nothing, so the list can be shorter than
            // the input and callers must pair results by unionId.
            if (row != null) {
                StdAmountAndSalaryCountQueryResult result = new StdAmountAndSalaryCountQueryResult();
                result.setUnionId(param.getUnionId());
                result.setAmount(row.getBigDecimal("salarycount"));
                result.setGradeMinAmount(row.getBigDecimal("min"));
                result.setGradeMaxAmount(row.getBigDecimal("max"));
                result.setGradeMiddleAmount(row.getBigDecimal("middle"));
                results.add(result);
            }
        }
        return results;
    }

    /**
     * 超标类型：金额（薪酬标准币种）与人员范围内的标准区间（最低下限到最高上限，乘以系数）比较
     */
    public List<StdOverStandardQueryResult> getOverStandardType(List<StdOverStandardQueryParam> params) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            params.stream().map(StdOverStandardQueryParam::getTabId).collect(Collectors.toSet()));
        List<StdOverStandardQueryResult> results = new ArrayList<>(params.size());
        for (StdOverStandardQueryParam param : params) {
            // A table that is not found gives an empty list here, so that parameter is skipped
            // below.
            List<DynamicObject> rows = rangeRows(stdMap.get(param.getTabId()), value(param.getItemId()), param.getPersonRange());
            // A parameter with no rows or no amount gets no result.
            if (rows.isEmpty() || param.getAmount() == null) {
                continue;
            }
            // The coefficient is queried separately for each parameter; id 0 means a factor of 1.
            BigDecimal coefficient = getCoefficientValue(param.getCoefficientId());
            // The lower bound is the smallest non-null min across the rows and the upper bound is
            // the largest non-null max, both scaled by the coefficient. For example, mins 100 and
            // 150, maxes 200 and 260 and coefficient 1.1 give 110 and 286. If every min, or every
            // max, is null, that bound falls back to zero before scaling.
            BigDecimal min = rows.stream().map(row -> row.getBigDecimal("min")).filter(java.util.Objects::nonNull)
                .min(BigDecimal::compareTo).orElse(BigDecimal.ZERO).multiply(coefficient);
            BigDecimal max = rows.stream().map(row -> row.getBigDecimal("max")).filter(java.util.Objects::nonNull)
                .max(BigDecimal::compareTo).orElse(BigDecimal.ZERO).multiply(coefficient);
            StdOverStandardQueryResult result = new StdOverStandardQueryResult();
            result.setUnionId(param.getUnionId());
            // The amount is converted into the standard's currency first, because the bounds are
            // held in that currency.
            BigDecimal amount = toStdCurrency(param.getAmount(), param.getRateInfo());
            // The upper bound is tested first, so 300 against 110 to 286 is ABOVE_MAX. An amount
            // equal to either bound counts as within the limit.
            if (amount.compareTo(max) > 0) {
                result.setOverStandardTypeEnum(OverStandardTypeEnum.ABOVE_MAX);
            } else if (amount.compareTo(min) < 0) {
                result.setOverStandardTypeEnum(OverStandardTypeEnum.BELOW_MIN);
            } else {
                result.setOverStandardTypeEnum(OverStandardTypeEnum.WITHIN_LIMIT);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * 薪酬标准表的对比属性：标准表的 contrastpropentry 每行给出一个对比属性（contrastprop）适用的一个属性值
     * （propvalue），按属性汇总
     *
     * @param stdIds 薪酬标准 id
     * @return 薪酬标准 id 到对比属性，标准表不存在时不在结果中
     */
    public Map<Long, List<ContrastPropResult>> getContrastProp(List<Long> stdIds) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(new HashSet<>(stdIds));
        Map<Long, ContrastPropConfigEntity> configs = ContrastConfigHelper.getAllContrastConfigMap();
        Map<Long, List<ContrastPropResult>> results = new HashMap<>(stdMap.size());
        stdMap.forEach((stdId, std) -> {
            // The LinkedHashMap keeps properties in the order of their first row. Each property
            // collects its values in row order, duplicates included.
            Map<Long, ContrastPropResult> byProp = new LinkedHashMap<>(4);
            for (DynamicObject row : std.getDynamicObjectCollection("contrastpropentry")) {
                ContrastPropResult result = byProp.computeIfAbsent(row.getLong("contrastprop.id"), propId -> {
                    ContrastPropResult propResult = new ContrastPropResult();
                    // A property missing from the contrast configuration map gets a null config
                    // entity.
                    propResult.setPropConfigEntity(configs.get(propId));
                    propResult.setPropValueList(new ArrayList<>(4));
                    return propResult;
                });
                result.getPropValueList().add(row.getLong("propvalue"));
            }
            // A table with no contrastpropentry rows maps to an empty list.
            results.put(stdId, new ArrayList<>(byProp.values()));
        });
        return results;
    }

    /**
     * 薪等薪档范围的显示名，同薪酬标准查询服务
     *
     * @return unionId 到显示名
     */
    public Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        return new SalaryStdQueryServiceImpl().getStdRangeNameByRangeId(params);
    }

    /**
     * 按汇率折算为薪酬标准币种：直接汇率乘、间接汇率除；没有汇率时即为标准币种
     */
    private static BigDecimal toStdCurrency(BigDecimal amount, ExchangeRateInfo rateInfo) {
        // A missing rate object, a null rate or a zero rate leaves the amount unchanged, so the
        // division below never uses zero.
        if (rateInfo == null || rateInfo.getExchangeRate() == null || rateInfo.getExchangeRate().signum() == 0) {
            return amount;
        }
        // Quote type TRUE multiplies; any other value, including null, divides at scale 10 with
        // HALF_UP. For example, 100 at rate 7 gives 700 when multiplied and 14.2857142857 when
        // divided.
        return Boolean.TRUE.equals(rateInfo.getQuoteType()) ? amount.multiply(rateInfo.getExchangeRate())
            : amount.divide(rateInfo.getExchangeRate(), 10, java.math.RoundingMode.HALF_UP);
    }

    /**
     * @param stdItemMap 薪酬标准 id 到项目 id
     * @return 薪酬标准 id 到（项目 id 到是否使用薪档），标准中没有的项目不在结果中
     */
    public Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdItemMap) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(new HashSet<>(stdItemMap.keySet()));
        Map<Long, Map<Long, Boolean>> flags = new HashMap<>(stdItemMap.size());
        stdItemMap.forEach((stdId, itemIds) -> {
            DynamicObject std = stdMap.get(stdId);
            // Standards not found are left out of the result entirely.
            if (std == null) {
                return;
            }
            Map<Long, Boolean> itemFlags = new HashMap<>(itemIds.size());
            for (DynamicObject itemRow : std.getDynamicObjectCollection("itementry")) {
                long itemId = itemRow.getLong("standarditem.id");
                // Only items that are both requested and present in itementry are flagged, so a
                // requested item missing from the table is absent from the map, not false.
                if (itemIds.contains(itemId)) {
                    itemFlags.put(itemId, itemRow.getBoolean("userank"));
                }
            }
            flags.put(stdId, itemFlags);
        });
        return flags;
    }

    /**
     * 按金额（薪酬标准币种）匹配薪等薪档：薪等取区间（乘以系数）包含金额的薪等，按匹配策略的顺序取第一个；薪档取该薪等下
     * 标准金额不高于金额的最高薪档，没有时取最低薪档。只在参与薪等薪档匹配（"1"）时匹配；范围为空时在整张标准中匹配。
     */
    public List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params) {
        Map<Long, DynamicObject> stdMap = stdTabService.queryStdObj(
            params.stream().map(SalaryCountAmountMatchParam::getStdTableId).collect(Collectors.toSet()));
        Map<Long, Map<Long, SalaryGradeEntity>> gradeData = GradeRankHelper.queryGradeData(stdMap.keySet());
        Map<Long, Map<Long, SalaryRankEntity>> rankData = GradeRankHelper.queryRankData(stdMap.keySet());
        List<SalaryCountAmountMatchResult> results = new ArrayList<>(params.size());
        for (SalaryCountAmountMatchParam param : params) {
            // The result is created and added before any check, so every parameter yields one
            // result in input order. When matching is skipped or fails, that result has an empty
            // interval map and no grade or rank.
            SalaryCountAmountMatchResult result = new SalaryCountAmountMatchResult();
            result.setUnionId(param.getUnionId());
            result.setGradeIntervalInfo(new HashMap<>(1));
            results.add(result);
            List<DynamicObject> rows = rangeRows(stdMap.get(param.getStdTableId()), param.getItemId(), param.getGradeRankInfo());
            // Matching runs only when the flag is "1", the range has rows and an amount is given.
            if (!"1".equals(param.getIsMatchGradeRank()) || rows.isEmpty() || param.getAmount() == null) {
                continue;
            }
            BigDecimal coefficient = getCoefficientValue(param.getCoeficientVid());
            Map<Long, SalaryGradeEntity> grades = gradeData.getOrDefault(param.getStdTableId(), new HashMap<>());
            Map<Long, SalaryRankEntity> ranks = rankData.getOrDefault(param.getStdTableId(), new HashMap<>());
            // Rows whose grade is missing from the grade data sort as index 0.
            Comparator<DynamicObject> gradeOrder = Comparator.comparingInt(
                row -> grades.containsKey(row.getLong("grade.id")) ? grades.get(row.getLong("grade.id")).getGradeIndex() : 0);
            // MATCH_STRATEGY_MAX reverses the order so the highest grade is tried first. rows is a
            // fresh list from rangeRows, so sorting it leaves the table's own entries untouched.
            rows.sort(MATCH_STRATEGY_MAX.equals(param.getMatchStrategy()) ? gradeOrder.reversed() : gradeOrder);
            // The amount is used as given, with no currency conversion, unlike in
            // getOverStandardType.
            BigDecimal amount = param.getAmount();
            // The first row in strategy order whose scaled interval contains the amount, bounds
            // included, fixes the grade; a row with a null min or max never matches. For example,
            // with intervals 100 to 200 and 180 to 300 and an amount of 190, the lowest strategy
            // picks the first grade and the highest strategy picks the second.
            DynamicObject gradeRow = rows.stream().filter(row -> row.getBigDecimal("min") != null && row.getBigDecimal("max") != null
                && amount.compareTo(row.getBigDecimal("min").multiply(coefficient)) >= 0
                && amount.compareTo(row.getBigDecimal("max").multiply(coefficient)) <= 0).findFirst().orElse(null);
            if (gradeRow == null) {
                continue;
            }
            long gradeId = gradeRow.getLong("grade.id");
            // These are all rows of the chosen grade in ascending rank index; ranks missing from
            // the rank data sort as index 0.
            List<DynamicObject> gradeRows = rows.stream().filter(row -> row.getLong("grade.id") == gradeId)
                .sorted(Comparator.comparingInt(row -> ranks.containsKey(row.getLong("rank.id"))
                    ? ranks.get(row.getLong("rank.id")).getRankIndex() : 0))
                .collect(Collectors.toList());
            // The lowest rank is the fallback when no rank's scaled salarycount is at or below the
            // amount.
            DynamicObject rankRow = gradeRows.get(0);
            // Each row whose scaled salarycount is at or below the amount replaces the choice, so
            // the highest such rank wins. For example, salarycounts 100, 120 and 140 with
            // coefficient 1 and amount 130 give the rank of 120, while amount 90 keeps the rank of
            // 100.
            for (DynamicObject row : gradeRows) {
                if (row.getBigDecimal("salarycount") != null
                    && row.getBigDecimal("salarycount").multiply(coefficient).compareTo(amount) <= 0) {
                    rankRow = row;
                }
            }
            result.setGradeId(gradeId);
            // Rank id 0 marks a row without a rank and is reported as null.
            result.setRankId(rankRow.getLong("rank.id") == 0L ? null : rankRow.getLong("rank.id"));
            // The interval is reported unscaled, as stored on the matched grade row.
            Map<String, BigDecimal> interval = new LinkedHashMap<>(3);
            interval.put("gradeMin", gradeRow.getBigDecimal("min"));
            interval.put("gradeMax", gradeRow.getBigDecimal("max"));
            interval.put("gradeMiddle", gradeRow.getBigDecimal("middle"));
            result.getGradeIntervalInfo().put(gradeId, interval);
        }
        return results;
    }

    /**
     * 标准数据行：项目、薪等、薪档都相同（薪档为 0 即不分薪档）
     */
    private static DynamicObject findDataRow(DynamicObject std, long itemId, long gradeId, long rankId) {
        if (std == null) {
            return null;
        }
        // Returns the first match in dataentry order; a null table returns null.
        for (DynamicObject row : std.getDynamicObjectCollection("dataentry")) {
            if (row.getLong("standarditem.id") == itemId && row.getLong("grade.id") == gradeId
                && row.getLong("rank.id") == rankId) {
                return row;
            }
        }
        return null;
    }

    /**
     * 项目在人员范围（薪等 id 到薪档 id，薪档为空即该薪等全部薪档）内的标准数据行；范围为空时取项目的全部数据行
     */
    private static List<DynamicObject> rangeRows(DynamicObject std, long itemId, Map<Long, List<Long>> range) {
        // Always returns a new mutable list, empty for a null table, so callers may sort it.
        List<DynamicObject> rows = new ArrayList<>(16);
        if (std == null) {
            return rows;
        }
        for (DynamicObject row : std.getDynamicObjectCollection("dataentry")) {
            if (row.getLong("standarditem.id") != itemId) {
                continue;
            }
            List<Long> rankIds = range == null || range.isEmpty() ? null : range.get(row.getLong("grade.id"));
            // A row is kept when the range is null or empty, or when its grade is a key and that
            // grade's rank list is null, empty or contains the row's rank. For example, {5:[]}
            // keeps every row of grade 5, while {5:[7]} keeps only rank 7.
            boolean inRange = range == null || range.isEmpty()
                || range.containsKey(row.getLong("grade.id")) && (rankIds == null || rankIds.isEmpty()
                    || rankIds.contains(row.getLong("rank.id")));
            if (inRange) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 系数值，没有系数时为 1
     */
    private static BigDecimal getCoefficientValue(long coefficientId) {
        if (coefficientId == 0L) {
            return BigDecimal.ONE;
        }
        // Each call runs its own single-record query on hcdm_coefficient; a missing record or a
        // null value also gives 1.
        DynamicObject coefficient = new SWCDataServiceHelper("hcdm_coefficient").queryOne("coefficientvalue", coefficientId);
        return coefficient == null || coefficient.getBigDecimal("coefficientvalue") == null ? BigDecimal.ONE
            : coefficient.getBigDecimal("coefficientvalue");
    }

    /**
     * Turns a null id into 0, the value rows hold for a missing grade or rank.
     */
    private static long value(Long id) {
        return id == null ? 0L : id;
    }
}
