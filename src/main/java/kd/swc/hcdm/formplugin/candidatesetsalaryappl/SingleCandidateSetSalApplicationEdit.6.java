/*
 * Drives the edit page of a single-candidate salary-setting application: picking a candidate
 * clears the form, gathers that candidate's onboarding and salary-setting data, and fills header
 * display fields, the single person entry row and its nested item-change rows. Header fields whose
 * names start with "show" are mirrored into the same-named field of person row 0 via setDBField.
 * setStandardItems copies salary-setting values and items, matches salary standards, stamps item
 * dates, then enables or locks grade, rank, frequency and currency cells per row. Bulk writes sit
 * between beginInit and endInit so they do not fire property-changed handlers, and cleanOldData
 * must run before any refill.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 单人候选人定薪申请单编辑页面
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    /** Description :候选人定薪 */
    private static final Long CANDIDATE_SET_SALARY_TYPE_ID = 1060L;

    /**
     * Mirrors a changed header display field into person row 0, e.g. a change to "showadminorg"
     * writes the new value to "adminorg"; callers must only pass properties whose names begin with
     * "show".
     */
    private void setDBField(PropertyChangedArgs propertyChangedArgs) {
        String fieldName = propertyChangedArgs.getProperty().getName();

        if (Strings.isNullOrEmpty(fieldName)) {
            return;
        }

        // 取DB字段名称
        String dbFieldName = getDBFieldName(fieldName);

        // Empty only when the property name is exactly "show", leaving nothing to write.
        if (Strings.isNullOrEmpty(dbFieldName)) {
            return;
        }

        // 将值塞到人员分录
        ChangeData[] changeData = propertyChangedArgs.getChangeSet();
        // Only the first change is used, so this assumes a header field, where a change set holds
        // a single item.
        Object value = changeData[0].getNewValue();

        this.setValueToPersonEntry(dbFieldName, value);
    }

    /**
     * Reacts to the escrow-staff flag: true clears the shown admin org, false restores it from the
     * department of person row 0; any non-Boolean new value is ignored.
     */
    private void setShowAdminOrg(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeData = propertyChangedArgs.getChangeSet();
        Object value = changeData[0].getNewValue();

        if (value instanceof Boolean) {
            // Conversion defaults to false, so a value that cannot be converted is handled like an
            // unchecked box.
            Boolean newEscrowStaff = (Boolean) ObjectConverter.convert(value, Boolean.class, false);
            if (newEscrowStaff) {
                this.getModel().setValue("showadminorg", null);
            } else {
                DynamicObjectCollection personEntries = this.getModel().getEntryEntity("candsetsalperson");
                if (!CollectionUtils.isEmpty(personEntries)) {
                    DynamicObject personEntry = personEntries.get(0);
                    DynamicObject department = personEntry.getDynamicObject("department");
                    if (Objects.nonNull(department)) {
                        this.getModel().setValue("showadminorg", department);
                    }
                }
            }
        }
    }

    /**
     * Copies the new value into "itembsed" of every item-change row by index through the model, so
     * each row gets its own set event.
     */
    private void setRecordEntryEffectDate(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeData = propertyChangedArgs.getChangeSet();
        Object value = changeData[0].getNewValue();

        //将变更后的值，更新到项变更分录的生效日期上
        DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(recordEntryEntity)) {
            for (int i = 0; i < recordEntryEntity.size(); i++) {
                this.getModel().setValue("itembsed", value, i);
            }
        }

    }

    /**
     * Writes only into person row 0; when no person row exists yet (before a candidate is loaded)
     * the header edit is not mirrored at all.
     */
    private void setValueToPersonEntry(String fieldName, Object value) {
        DynamicObject currentRow = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(currentRow)) {
            return;
        }

        this.getModel().setValue(fieldName, value, 0);
        // Pushes the model state to the page cache so the mirrored value survives the next
        // request.
        this.getModel().updateCache();
    }

    /**
     * Removes the first four characters without checking that they really are "show", e.g.
     * "showcountry" becomes "country".
     */
    private String getDBFieldName(String fieldName) {

        final String prefix = "show";

        return fieldName.substring(prefix.length());
    }

    /**
     * Marks the form as unchanged right after the write, so this automatic default alone does not
     * make the page count as edited; only the one field is refreshed.
     */
    private void setSalaryAdjType(Long id) {
        this.getModel().setValue("salaryadjrsn", id);
        this.getModel().setDataChanged(false);
        this.getView().updateView("salaryadjrsn");
    }

    /**
     * 所选候选人变化时，影响其它字段值
     * @param onBrdBillDy
     */
    private void setValueAfterSelectCandidate (DynamicObject oldOnBrdBillDy, DynamicObject onBrdBillDy) {
        // A null new selection skips all loading and just clears the form.
        if (Objects.nonNull(onBrdBillDy)) {
            // 候选人
            long candidateId = onBrdBillDy.getLong("candidate.id");

            // On a duplicate application the previous selection is put back inside
            // beginInit/endInit, so the revert does not re-enter this flow through a
            // property-changed event; the page-cache flag exists only during that revert.
            if (CandidateSetSalApplyHelper.CheckExistedCandSetSalaryAppl(candidateId)) {
                this.getModel().beginInit();
                this.getPageCache().put("setcandidatenullandstop", "1");
                this.getModel().setValue("selectcandidate", oldOnBrdBillDy);
                this.getView().updateView("selectcandidate");
                this.getModel().endInit();
                this.getPageCache().remove("setcandidatenullandstop");

                this.getView().showErrorNotification(
                        ResManager.loadKDString("候选人定薪申请单已存在，无法再次创建。",
                                "SingleCandidateSetSalApplicationEdit_22", "swc-hcdm-formplugin", new Object[0]));
                return;
            }


            // 取入职活动
            DynamicObject relateActivity = CandidateSetSalApplyHelper.getRelateActivityByCandidateId(candidateId);
            if (Objects.nonNull(relateActivity)) {
                // 判断入职活动的状态是否为“未启动”。如果是，则带入字段【候选人定薪申请单.候选人定薪活动】
                String actStatus = relateActivity.getString("activitybase.activitystatus");
                // Only an activity in status "0" (not started, as noted above) is linked; any
                // other status leaves the field untouched.
                if ("0".equals(actStatus)) {
                    this.getModel().setValue("candsetsalact", relateActivity);
                }
            }

            // 清除之前已设置的字段
            this.cleanOldData();
            LOGGER.info("[offer]setValueAfterSelectCandidate cleanOldData.");

            // getLong yields 0 when the candidate id is absent, so nothing is loaded for such a
            // record and the form stays cleared.
            if (candidateId > 0) {
                LOGGER.info("[offer]setValueAfterSelectCandidate candidateId > 0.");
                Map<Long, Map<String, DynamicObject>> resultMap =
                        CandidateSetSalaryApplInfoGatherService.gatherOnBrdBillInfo(Sets.newHashSet(candidateId));
                // The gathered map is keyed by the one requested candidate id; "hom_onbrdinfo"
                // holds that candidate's onboarding bill.
                DynamicObject onBrdBill = resultMap.get(candidateId).get("hom_onbrdinfo");
                Map<String, DynamicObject> entityDynamicObjectMap = resultMap.get(candidateId);

                // 设置单据字段
                setCandidateSetSalApplFromOnBrdBill(entityDynamicObjectMap);
                setEscrowStaff();
                showFields();
                // 设置标准项目及生效日期
                setStandardItems(resultMap);
                setDepEmp(onBrdBill);
                // 设置总数
                calTotalAmount();
                // 设置“拟招聘类型”,如果候选人再Offer处设置过拟招聘类型，则取该值；
                setPreviewRecruitType(onBrdBill);
                this.showPositionType();
            }
        } else {
            cleanOldData();
        }
    }

    /**
     * Acts only for enroll status "3" (already onboarded, per the comment); each person row whose
     * "onbrdinfo" id equals this bill's id gets the looked-up employee id, and rows with no
     * mapping keep their value.
     */
    private void setDepEmp(DynamicObject onBrdBill) {
        //取入职办理单.入职状态 =【已入职】
        String enrollStatus = onBrdBill.getString("enrollstatus");
        if ("3".equals(enrollStatus)) {
            long onBrdBillId = onBrdBill.getLong("id");
            Map<Long, Long> depempIdMap = CandidateSetSalApplyHelper.getDepEmpIdByOnBrdBillId(Sets.newHashSet(onBrdBillId));
            // 带入到单据“人员分录”一行的“系统绑定实体”字段
            DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
            if (!CollectionUtils.isEmpty(personDys)) {
                for (int i = 0; i < personDys.size(); i++) {
                    DynamicObject personDy = personDys.get(i);
                    long onBrdInfoId = personDy.getLong("onbrdinfo");
                    if (onBrdBillId == onBrdInfoId) {
                        Long depEmpId = depempIdMap.get(onBrdBillId);
                        if (Objects.nonNull(depEmpId)) {
                            this.getModel().setValue("depemp", depEmpId, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * With salary-setting info, the manage org is the salary structure's create org; without it,
     * the org is resolved from the bill's admin org through the hrcs strategy service.
     */
    private void setOrg(DynamicObject candidateSetSalaryInfoDy, DynamicObject onBrdBill) {
        if (Objects.nonNull(candidateSetSalaryInfoDy)) {
            DynamicObject createOrg = candidateSetSalaryInfoDy.getDynamicObject("salarystructure" + ".createorg");
            if (Objects.nonNull(createOrg)) {
                // 设置管理组织...
                this.setOrg(createOrg);
            }
        } else {
            // 无定薪信息时，按行政组织通过人事管理策略取管理组织
            DynamicObject aAdminOrg = onBrdBill.getDynamicObject("aadminorg");
            if (Objects.nonNull(aAdminOrg)) {
                Long businesstypeId = 1050L;
                // The admin org's boid, not its row id, is what the strategy service is given.
                long aadminOrgId = aAdminOrg.getLong("boid");
                LOGGER.info(
                        "SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy "
                                + "pram= {},{}", aadminOrgId, businesstypeId);
                Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrcs",
                        "IHRCSStrategyService", "getHrbuFromManageEmpStrategy",
                        new Object[]{aadminOrgId, 0L, businesstypeId, 0L});
                LOGGER.info(
                        "SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy "
                                + "result= {}", result);
                // A null or empty result leaves "org" unset, which after cleanOldData means blank.
                if (!CollectionUtils.isEmpty(result)) {
                    DynamicObject createOrg = (DynamicObject)result.get("hrbu");
                    // 设置管理组织...
                    this.setOrg(createOrg);
                }
            }
        }
    }

    /**
     * Sets "org" only when the current user holds permission on it: either all orgs, or the org's
     * id is in the permitted id list; otherwise the field keeps its current value.
     */
    private void setOrg(DynamicObject createOrg) {
        // 根据人事业务对象查询有权限的组织，包含所有、包含下级、明细组织
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("28",
                "0VO5EV13=I9W", "hcdm_singlecandsetsalappl",
                "47156aff000000ac");
        // 拥有全部组织权限
        if (permOrgResult.hasAllOrgPerm()) {
            this.getModel().setValue("org", createOrg);
        } else {
            // 拥有指定权限的组织
            LOGGER.info("setOrg permOrgResult = {}", permOrgResult.getHasPermOrgs());
            if (permOrgResult.getHasPermOrgs().contains(createOrg.getLong("id"))) {
                // list里面包含了管理组织id，说明有权限,直接带出该组织
                this.getModel().setValue("org", createOrg);
            }
        }
    }

    /**
     * All clearing happens in init mode so these resets do not trigger mirroring or other change
     * handlers; afterwards the cache is updated and the whole view refreshed so the client sees
     * the cleared state.
     */
    private void cleanOldData() {
        this.getModel().beginInit();

        this.getModel().setValue("org", null);
        this.getModel().setValue("country", null);
        this.getModel().setValue("showempgroup", null);
        this.getModel().setValue("showescrowstaff",Boolean.FALSE);
        this.getModel().setValue("showdepcytype", null);
        this.getModel().setValue("showadminorg", null);

        this.getModel().setValue("showsalarystructure", null);
        this.getModel().setValue("showstdscmvid", null);
        this.getModel().setValue("showsetsalaryeffdt", null);

        // 清空人员相关的展示字段
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP
                .entrySet()) {
            // Clears every person-related display field listed in the shared map, using its values
            // as header field names.
            this.getModel().setValue(entry.getValue(), null);
        }

        // 删除分录
        this.getModel().deleteEntryData("candsetsalperson");
        this.getModel().deleteEntryData("persetsalrec");

        // A single space is written rather than null for the confirmed amount.
        this.setCalConfirmAmount(" ");

        this.getModel().endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView();
    }

    /**
     * 设置标准项目
     *
     * @param resultMap
     */
    private void setStandardItems(Map<Long, Map<String, DynamicObject>> resultMap) {
        // Takes the first map entry, relying on the caller passing a map built for exactly one
        // candidate.
        Map.Entry<Long, Map<String, DynamicObject>> next = resultMap.entrySet().iterator().next();
        DynamicObject onBrdBill = next.getValue().get("hom_onbrdinfo");
        if (Objects.isNull(onBrdBill)) {
            return;
        }
        // 候选人定薪分录（tsc_candsetsalaryinfo）实体数据
        Map<Long, DynamicObject> candidateSetSalaryInfoMap =
                CandidateSetSalApplyHelper.getCandidateSetSalaryInfoMapByOnBrdInfos(Lists.newArrayList(onBrdBill));
        // No salary-setting info at all: the org comes from the admin-org strategy and the
        // adjustment reason falls back to the candidate salary-setting type 1060.
        if (CollectionUtils.isEmpty(candidateSetSalaryInfoMap)) {
            // 设置管理组织...
            this.setOrg(null, onBrdBill);
            this.setSalaryAdjType(CANDIDATE_SET_SALARY_TYPE_ID);
            return;
        }
        long candidateId = onBrdBill.getLong("candidate.id");
        DynamicObject candidateSetSalaryInfoDy = candidateSetSalaryInfoMap.get(candidateId);
        // Info exists but not for this candidate: the org is still resolved by strategy, but no
        // default adjustment reason is set.
        if (Objects.isNull(candidateSetSalaryInfoDy)) {
            // 设置管理组织...
            this.setOrg(null, onBrdBill);
            return;
        }

        // 设置单据字段
        long stdScmBoid = candidateSetSalaryInfoDy.getLong("stdscm.boid");
        // The standard library is loaded by the boid taken from the salary info and shown as the
        // header version and on the person row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_stdscm");
        DynamicObject stdScmBoidDyn = serviceHelper.loadSingle(stdScmBoid);

        this.getModel().beginInit();
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_SHOW_MAP
                .entrySet()) {
            // Map keys are fields of the salary info record and values are header field names.
            this.getModel().setValue(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
        }
        this.getModel().setValue("showstdscmvid", stdScmBoidDyn);
        this.getModel().endInit();

        // 按定薪信息的定薪类型设置调薪原因
        if (StringUtils.isNotEmpty(candidateSetSalaryInfoDy.getString("salarytype"))) {
            this.getModel().setValue("salaryadjrsn", Long.valueOf(candidateSetSalaryInfoDy.getString("salarytype")));
        }

        setValueIfCountryIsNull(candidateSetSalaryInfoDy.getDynamicObject("salarystructure"));

        // 设置人员分录
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        // Without a person row, item rows, standard matching, cell locking and paging are all
        // skipped.
        if (Objects.isNull(personDy)) {
            return;
        }
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_PERSON_MAP
                .entrySet()) {
            // Set directly on the row object instead of through the model, so no change events
            // fire; the updateView calls at the end refresh the grid.
            personDy.set(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
            personDy.set("stdscmvid", stdScmBoidDyn);
        }
        LOGGER.info("[offer]CANDIDATE_SET_SALARY_PERSON_MAP ");


        // 设置项变更分录
        DynamicObjectCollection candidateRecords = candidateSetSalaryInfoDy.getDynamicObjectCollection("entryentity");

        // 按 seq 升序、再按 id 升序排列定薪项目
        List<DynamicObject> sortCandidateRecords =
                candidateRecords.stream().sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("seq"))
                        .thenComparing(dy -> dy.getLong("id"))).collect(Collectors.toList());
        // 设置【匹配标准库】
        Object stdscmVidDyn = candidateSetSalaryInfoDy.get("stdscm");

        if (!CollectionUtils.isEmpty(sortCandidateRecords)) {
            // Item rows are nested under person row 0, so new rows are added to that row's own
            // collection.
            DynamicObjectCollection personRecordDys = personDy.getDynamicObjectCollection("persetsalrec");
            for (int i  = 0 ; i < sortCandidateRecords.size(); i++) {
                DynamicObject candidateRecord = sortCandidateRecords.get(i);
                DynamicObject emptyRecord = personRecordDys.addNew();
                // 设置序号
                emptyRecord.set("seq", i + 1);
                for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_MAP
                        .entrySet()) {
                    emptyRecord.set(entry.getValue(), candidateRecord.get(entry.getKey()));
                }
                // 设置【匹配标准库】
                emptyRecord.set("matchedstdscmv", stdscmVidDyn);
                // 设置 来自Offer
                emptyRecord.set("isfromoffer", true);
            }
        }
        // 带出 职级 和 职等
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = this.getMatchResultMap(null);
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            this.setSalaryStdAndCoefficientForAllItems(matchResultMap);
            this.setCurrencyAndFrequency(matchResultMap);
        }
        this.setItemBsled();
        // Locking must come after matching, because it reads the "salarystd" and "matchedstdscmv"
        // values on each row.
        this.lockItemEntrySomeColumn();

        // 项变更分录翻回第一页
        EntryGrid entryGrid = this.getView().getControl("persetsalrec");
        Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        // Only a grid paged past page 1 is reset, so the freshly built rows start visible from the
        // top.
        if (null != currentPageIndex && currentPageIndex > 1) {
            entryGrid.getEntryState().setCurrentPageIndex(1);
        }


        this.getView().updateView("persetsalrec");
        this.getView().updateView("candsetsalperson");
        this.getView().updateView("persetsalrec");
        this.getView().updateView();
    }

    /**
     * Processes every item-change row in order, passing its index so per-row model writes hit the
     * right row.
     */
    private void setSalaryStdAndCoefficientForAllItems(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = entryEntity.get(i);

                //带出标准薪酬表和薪酬系数及薪酬关系
                this.setSalaryStdAndCoefficientAndSalaRel(i, entryDy, matchResultMap, false);
                //匹配职级和职等
                this.setGradeAndRank(entryDy, matchResultMap);
            }
        }
    }

    /**
     * Per-row cell rules: rows without a standard item are skipped; rows without a salary standard
     * lock grade and rank and open frequency and currency; the rest depend on the standard library
     * setting and the use-rank flag.
     */
    private void lockItemEntrySomeColumn() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<Long, Map<Long, Boolean>> useRankMap = getUseRankMap();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDy = entryEntity.get(i);
            DynamicObject salaryStd = entryDy.getDynamicObject("salarystd");
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (Objects.isNull(standardItem)) {
                continue;
            }
            Long standardItemId = entryDy.getLong("standarditem.id");
            // 对于没有设置薪酬标准的标准项目，职等和职级不可编辑
            if (Objects.isNull(salaryStd)) {
                //职等、职级不可编辑
                this.getView().setEnable(Boolean.FALSE, Integer.valueOf(i), new String[]{"grade", "rank"});

                //频率、币别可编辑
                this.getView().setEnable(Boolean.TRUE, Integer.valueOf(i), new String[]{"frequency", "currency"});
                continue;
            }

            Long salaryStdId = entryDy.getLong("salarystd.id");
            // A salary standard with no entry in the flag map leaves that row's enable state as it
            // was.
            Map<Long, Boolean> flagMap = useRankMap.get(salaryStdId);
            if (CollectionUtils.isEmpty(flagMap)) {
                LOGGER.info("useRankMap is [{}] and salaryStd id is [{}]", useRankMap, salaryStdId);
                continue;
            }

            // The collection's parent is the owning person row, whose salary structure is needed
            // for the lookup below.
            Object parent = entryEntity.getParent();
            if (!(parent instanceof DynamicObject)) {
                continue;
            }

            DynamicObject parentDynamicObject = (DynamicObject) parent;

            DynamicObject stdScmDy = entryDy.getDynamicObject("matchedstdscmv");
            if (stdScmDy == null) {
                LOGGER.info("lockItemEntrySomeColumn {} matchedstdscmv is null...", entryDy.getString("standarditem.name"));
                continue;
            }

            // 投入薪酬结构
            long salaryStructureId = parentDynamicObject.getLong("salarystructure.id");

            // Only library entries matching both the person row's salary structure and this row's
            // standard item count; the first match decides.
            DynamicObjectCollection entryDys = stdScmDy.getDynamicObjectCollection("entryentity");
            // 在当前标准库的录入信息中，薪酬项目+薪酬结构一致的是否匹配职等职级为准称
            List<String> ismatchgraderankList =
                    entryDys.stream().filter(stdScmEntity -> stdScmEntity.getLong("salstructurent.id") == salaryStructureId
                            && stdScmEntity.getLong("standarditem.id") == standardItemId.longValue())
                            .map(stdscmEntity -> stdscmEntity.getString("ismatchgraderank"))
                            .collect(Collectors.toList());

            // 不符合条件：【是否匹配职等职级为准】=否
            // 符合条件：【是否匹配职等职级为准】=是
            if (CollectionUtils.isEmpty(ismatchgraderankList)) {
                continue;
            }

            // Any value other than "1" means grade and rank are not authoritative, so they are
            // locked and frequency and currency are left as they are.
            if (!SWCStringUtils.equals("1", ismatchgraderankList.get(0))) {
                this.getView().setEnable(Boolean.FALSE, Integer.valueOf(i), new String[]{"grade", "rank"});
                continue;
            }

            // Flag true: grade and rank editable, frequency and currency locked; flag false: only
            // grade editable, rank locked along with frequency and currency.
            if (flagMap.get(standardItemId)) {
                this.getView().setEnable(Boolean.FALSE, Integer.valueOf(i), new String[]{"frequency",
                        "currency"});
                this.getView().setEnable(Boolean.TRUE, Integer.valueOf(i), new String[]{"grade", "rank"});
            } else {
                this.getView().setEnable(Boolean.FALSE, Integer.valueOf(i), new String[]{"frequency", "currency",
                        "rank"});
                this.getView().setEnable(Boolean.TRUE, Integer.valueOf(i), new String[]{"grade"});
            }
        }
    }

    /**
     * Groups item ids by salary standard id, e.g. rows (std 7, item 1), (std 7, item 2), (std 8,
     * item 3) give {7: [1, 2], 8: [3]}, and asks the service for a per-standard map of item id to
     * use-rank flag.
     */
    private Map<Long, Map<Long, Boolean>> getUseRankMap() {
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            // No item rows returns an immutable empty map without calling the service.
            return ImmutableMap.of();
        }

        for (DynamicObject entry : entryEntity) {
            long salaryStdId = entry.getLong("salarystd.id");

            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, key -> Lists.newArrayList());
            itemIds.add(entry.getLong("standarditem.id"));
        }

        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * 设置项变更分录的变更日期
     */
    private void setItemBsled() {
        // Every item-change row gets the same value, fetched once per row from getMaxBsled.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                setItemBsledForRow(i, entry);
            }
        }
    }

    /**
     * Writes through the model with the row index so the value lands on that row of the
     * item-change entry.
     */
    private void setItemBsledForRow(int index, DynamicObject currentRow) {
        // 设置项变更分录的变更日期
        this.getModel().setValue("itembsled",
                CandidateSetSalApplyHelper.getMaxBsled(),
                index);
    }

}
