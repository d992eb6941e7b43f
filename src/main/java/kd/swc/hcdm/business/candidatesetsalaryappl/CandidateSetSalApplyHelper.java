/*
 * Static helpers for the candidate salary application: validating a person row's structure against
 * its salary system, inspecting detail rows, totalling amounts per currency and frequency, and
 * building filters. They also look up related data such as system versions, currencies,
 * activities, employment records and offer salary info. Each lookup creates its own
 * SWCDataServiceHelper per call, and no state is shared beyond constants. validSalStructAndStdScm
 * depends on getSalStructureIdsFromStdScmDy, so structure membership is judged across all versions
 * of a system.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 候选人定薪申请（hcdm_candsetsalappl）：人员分录 candsetsalperson 每个候选人一行，其子分录 persetsalrec 为定薪明细
 */
public final class CandidateSetSalApplyHelper {

    /**
     * 候选人定薪申请单
     */
    public static final String ENTITY_CAND_SET_SAL_APPL = "hcdm_candsetsalappl";

    /**
     * 候选人定薪信息（offer 中的定薪）
     */
    public static final String ENTITY_CAND_SET_SALARY_INFO = "tsc_candsetsalaryinfo";

    /**
     * 候选人定薪活动
     */
    public static final String ENTITY_CAND_SET_SAL_ACT = "hom_candsetsalact";

    /**
     * 定薪明细中取自薪酬体系的字段：薪酬体系（版本）不再适用时清空
     */
    public static final List<String> getByStdScmFields = ImmutableList.of("standarditem", "matchedstdscmv", "salarystd",
        "coefficient", "salarel", "grade", "rank", "overstandardtype", "salarypercent", "salaryseeprate");

    /**
     * 单据状态：已废弃
     */
    private static final String BILL_STATUS_ABANDON = "F";

    private CandidateSetSalApplyHelper() {
    }

    /**
     * 校验人员的薪酬结构和薪酬体系：都已填写，且薪酬体系中有该薪酬结构
     *
     * @param person 人员分录行
     * @return 不通过的提示，通过时为 null
     */
    public static String validSalStructAndStdScm(DynamicObject person) {
        // The structure is checked before the system, so a row missing both reports only the
        // structure message.
        DynamicObject structure = person.getDynamicObject("salarystructure");
        if (structure == null) {
            return ResManager.loadKDString("请填写薪酬结构。", "CandidateSetSalApplyHelper_0", "swc-hcdm-business");
        }
        DynamicObject stdScm = person.getDynamicObject("stdscmvid");
        if (stdScm == null) {
            return ResManager.loadKDString("请填写薪酬体系。", "CandidateSetSalApplyHelper_1", "swc-hcdm-business");
        }
        // Membership is tested against structures from every version sharing the system's boid,
        // not only the selected version.
        if (!getSalStructureIdsFromStdScmDy(stdScm).contains(structure.getLong("id"))) {
            return ResManager.loadKDString("薪酬体系“{0}”中没有薪酬结构“{1}”，请重新选择。", "CandidateSetSalApplyHelper_2",
                "swc-hcdm-business", stdScm.getString("name"), structure.getString("name"));
        }
        return null;
    }

    /**
     * @param bill         申请单
     * @param onlyWithItem 是否只看有定调薪项目的明细
     * @return 申请单的人员是否有定薪明细
     */
    public static boolean isHasPerSetSalRec(DynamicObject bill, boolean onlyWithItem) {
        for (DynamicObject person : bill.getDynamicObjectCollection("candsetsalperson")) {
            for (DynamicObject record : person.getDynamicObjectCollection("persetsalrec")) {
                // With onlyWithItem false, any detail row counts. With true, only rows whose
                // standarditem id is non-zero count. The method returns at the first match.
                if (!onlyWithItem || record.getLong("standarditem.id") != 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param stdScm 薪酬体系（或其版本）
     * @return 体系各版本列出的薪酬结构
     */
    public static Set<Long> getSalStructureIdsFromStdScmDy(DynamicObject stdScm) {
        // A non-zero boid means the object is a version, so the group id is taken from it.
        // Otherwise the object's own id is used as the group id, and every version with that boid
        // is queried.
        long boid = stdScm.getLong("boid") != 0L ? stdScm.getLong("boid") : stdScm.getLong("id");
        // The linked set removes structures listed in several versions and keeps their first-seen
        // order.
        Set<Long> structureIds = new LinkedHashSet<>(4);
        for (DynamicObject version : new SWCDataServiceHelper(SalaryStandardScmHelper.ENTITY_STD_SCM).query(
            "entryentity.salstructurent", new QFilter[] {new QFilter("boid", "=", boid)})) {
            version.getDynamicObjectCollection("entryentity").forEach(entry -> structureIds.add(entry.getLong("salstructurent.id")));
        }
        // Entries with no structure contribute id 0, which is removed so it can never match a real
        // structure.
        structureIds.remove(0L);
        return structureIds;
    }

    /**
     * 定薪明细按币种、频度分别合计的金额，如“¥5500.00/月”，按明细中首次出现的顺序
     *
     * @param records 定薪明细
     * @return 各币种频度的合计
     */
    public static List<String> getDifferentTotalAmountStrList(DynamicObjectCollection records) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>(4);
        for (DynamicObject record : records) {
            BigDecimal amount = record.getBigDecimal("amount");
            // Rows with a null amount or without a currency are skipped. A missing frequency is
            // kept and becomes part of the key as 0.
            if (amount != null && record.getLong("currency.id") != 0L) {
                // The key is "currencyId_frequencyId". For example, 5000 and 500 in the same
                // currency and frequency merge into one entry of 5500.
                amounts.merge(record.getLong("currency.id") + "_" + record.getLong("frequency.id"), amount, BigDecimal::add);
            }
        }
        return DecAdjApprGridHelper.getFormatAmountResult(amounts, null);
    }

    /**
     * @param stdTableVids 薪酬标准表
     * @return 薪酬标准表 id 到标准表（currency、frequency）
     */
    public static Map<Long, DynamicObject> getSalaryStdMap(Set<Long> stdTableVids) {
        // Null ids are dropped before the query. The result is a new set, so the caller's set is
        // not modified.
        return new SalaryStdTabService().queryStdObj(stdTableVids.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    /**
     * @param currencyId 币种
     * @return 币种（amtprecision 为金额精度），不存在时为 null
     */
    public static DynamicObject getCurrency(long currencyId) {
        return new SWCDataServiceHelper("bd_currency").queryOne("id,amtprecision", currencyId);
    }

    /**
     * 可选的薪酬结构：已审核、已启用、属于该薪酬管理属地，且组织可用
     */
    public static QFilter getSalaryStructureFilterByCountryIdAndOrgId(long countryId, long orgId) {
        // The conditions are ANDed, so a structure must satisfy all four, including the
        // organization's base-data permission filter.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("country.id", "=", countryId));
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", orgId));
        return filter;
    }

    /**
     * @param candidateId 候选人
     * @return 候选人是否已有（未废弃的）定薪申请单
     */
    public static boolean CheckExistedCandSetSalaryAppl(long candidateId) {
        // The result is true if any non-abandoned application has this candidate on any of its
        // person rows.
        return new SWCDataServiceHelper(ENTITY_CAND_SET_SAL_APPL).isExists(new QFilter[] {
            new QFilter("candsetsalperson.candidate.id", "=", candidateId),
            new QFilter("billstatus", "!=", BILL_STATUS_ABANDON)});
    }

    /**
     * @param candidateId 候选人
     * @return 候选人的定薪活动（activitybase.activitystatus 为活动状态），没有时为 null
     */
    public static DynamicObject getRelateActivityByCandidateId(long candidateId) {
        DynamicObject[] activities = new SWCDataServiceHelper(ENTITY_CAND_SET_SAL_ACT).query("id,activitybase",
            new QFilter[] {new QFilter("candidate", "=", candidateId)});
        // When several activities match, only the first in query order is returned.
        return activities.length == 0 ? null : activities[0];
    }

    /**
     * @param onBrdBillIds 入职办理单
     * @return 入职办理单 id 到入职后生成的任职（hrpi_depemp）id
     */
    public static Map<Long, Long> getDepEmpIdByOnBrdBillId(Set<Long> onBrdBillIds) {
        Map<Long, Long> depEmpIds = new HashMap<>(onBrdBillIds.size());
        for (DynamicObject depEmp : new SWCDataServiceHelper("hrpi_depemp").query("id,onbrdinfo",
            new QFilter[] {new QFilter("onbrdinfo", "in", onBrdBillIds)})) {
            // If two employment records point to the same onboarding bill, the later one in query
            // order overwrites the earlier. Bills without an employment record are absent from the
            // map.
            depEmpIds.put(depEmp.getLong("onbrdinfo"), depEmp.getLong("id"));
        }
        return depEmpIds;
    }

    /**
     * @param onBrdBills 入职办理单
     * @return 候选人 id 到其定薪信息（offer 中的薪酬结构、薪酬体系版本、定薪类型及定薪项目分录）
     */
    public static Map<Long, DynamicObject> getCandidateSetSalaryInfoMapByOnBrdInfos(List<DynamicObject> onBrdBills) {
        Set<Long> candidateIds = new HashSet<>(onBrdBills.size());
        // Duplicate candidates across bills collapse into one query id.
        onBrdBills.forEach(onBrdBill -> candidateIds.add(onBrdBill.getLong("candidate.id")));
        Map<Long, DynamicObject> infos = new HashMap<>(candidateIds.size());
        for (DynamicObject info : new SWCDataServiceHelper(ENTITY_CAND_SET_SALARY_INFO).query("id,candidate,entryentity",
            new QFilter[] {new QFilter("candidate", "in", candidateIds)})) {
            // When a candidate has several info records, the last one returned wins. Candidates
            // without info are absent.
            infos.put(info.getLong("candidate.id"), info);
        }
        return infos;
    }

    /**
     * @return 定薪明细的失效日期：长期有效（2999-12-31）
     */
    public static Date getMaxBsled() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes all fields first, so the result is midnight at the start of the day in
        // the default time zone, with no leftover current time.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * @param person 人员分录行
     * @return 能否按薪酬体系生成定薪明细：薪酬结构、薪酬体系和定薪生效日期都已填写
     */
    public static boolean isCanAddItem(DynamicObject person) {
        // A null person gives false rather than an exception. All three fields must be filled.
        return person != null && person.getLong("salarystructure.id") != 0L && person.getLong("stdscmvid.id") != 0L
            && person.getDate("setsalaryeffdt") != null;
    }

    /**
     * @param stdScmVids 薪酬体系版本
     * @return 版本 id 到版本（entryentity 为项目设置）
     */
    public static Map<Long, DynamicObject> getStdScmMapByVid(Set<Long> stdScmVids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SalaryStandardScmHelper.ENTITY_STD_SCM);
        Map<Long, DynamicObject> versions = new HashMap<>(stdScmVids.size());
        // One loadSingle call is made per version id. Ids with no stored version are left out of
        // the map.
        for (Long vid : stdScmVids) {
            DynamicObject version = helper.loadSingle(vid);
            if (version != null) {
                versions.put(vid, version);
            }
        }
        return versions;
    }
}
