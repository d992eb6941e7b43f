/*
 * Backs an edit form for a single candidate's salary-setting application, where header "show"
 * fields mirror the first row of the candidsetsalperson entry and per-item rows live in
 * persetsalrec. Choosing a salary structure looks up its salary standard scheme, checks it against
 * the user's data rules and the org's base-data filter, and writes the scheme to both the header
 * and the person row. Grade and rank pickers on persetsalrec rows are limited by each row's
 * salarel JSON, which maps grade ids to allowed rank ids. Model writes that should not raise
 * field-change handling sit between beginInit and endInit, and updateView then refreshes the
 * affected controls.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);
    /**
     * showFields reads the map through getFieldMap, and its local variable of the same name
     * shadows this field.
     */
    private Map<String, String> fieldMap;

    /**
     * Clears the row's grade and, depending on the scheme settings, its salary percent and
     * see-rate; assumes the person entry has at least one row, because the structure id comes from
     * row 0.
     */
    private void setGradeAndSalPerAndSalSepIfGradeIsNull(DynamicObject currentRow) {
        // seq is 1-based, so seq - 1 is the 0-based entry index that setValue expects.
        int seq = currentRow.getInt("seq");
        // The grade reset is wrapped in init mode so that clearing it raises no grade-change
        // handling.
        this.getModel().beginInit();
        this.getModel().setValue("grade", null, seq - 1);
        this.getModel().endInit();
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        long stdScmVid = currentRow.getLong("matchedstdscmv.id");
        long salaryStructureId = ((DynamicObject)personDys.get(0)).getLong("salarystructure.id");
        Map<String, Map<String, String>> stdScmInfoMap = this.getStdScmInfoMap(Long.valueOf(stdScmVid));
        long standardItemId = currentRow.getLong("standarditem.id");
        String stdScmIdStr = String.valueOf(stdScmVid);
        String salStructureIdStr = String.valueOf(salaryStructureId);
        String standardItemIdStr = String.valueOf(standardItemId);
        // Lookup key joins scheme version id, structure id and item id, e.g. 101, 202 and 303 give
        // "101-202-303".
        String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
        Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
        if (MapUtils.isEmpty(stdScmInfo)) {
            LOGGER.info("setGradeAndSalPerAndSalSepIfGradeIsNull can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
        } else {
            String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
            String matchStrategy = stdScmInfo.get("matchstrategy");
            // Because && binds tighter than ||, this reads (grade-rank matching set and not NO) or
            // a match strategy exists. For example ismatchgraderank "1" with no strategy takes
            // this branch, while both empty take the else branch and always clear the two values.
            if (!Strings.isNullOrEmpty(isMatchGradeRank) && !YesOrNoEnum.NO.getCode().equals(isMatchGradeRank) || !Strings.isNullOrEmpty(matchStrategy)) {
                long gradeId = currentRow.getLong("grade.id");
                // Percent and see-rate are cleared here only when grade-rank matching is "1" and
                // the row's grade id reads as 0.
                if (gradeId == 0L && "1".equals(isMatchGradeRank)) {
                    this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                    this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
                }
            } else {
                this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
            }

        }
    }

    /**
     * rowIndex is 0-based; rank, over-standard type, percent and see-rate are all cleared together
     * so that no rank-derived value outlives its rank.
     */
    private void clearSetSalaryRecordSomeValues(int rowIndex) {
        this.getModel().setValue("rank", null, rowIndex);
        this.getModel().setValue("overstandardtype", null, rowIndex);
        this.getModel().setValue("salarypercent", null, rowIndex);
        this.getModel().setValue("salaryseeprate", null, rowIndex);
    }

    /**
     * Lets the grade picker open only when the row has a standard item, a salary standard and a
     * non-empty salarel mapping; every failure shows a notification and cancels the picker.
     */
    private void beforeF7SelectEntryGrade(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject)this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        DynamicObject standardItem = currentRowDy.getDynamicObject("standarditem");
        if (Objects.isNull(standardItem)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。", "SingleCandidateSetSalApplicationEdit_11", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long salaryStdId = currentRowDy.getLong("salarystd.id");
            if (salaryStdId == 0L) {
                ShowMatchTipVo tipVo = new ShowMatchTipVo();
                tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                evt.setCancel(true);
            } else {
                String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
                if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    // salarel holds JSON keyed by grade id with rank-id lists as values;
                    // OrderedField keeps the keys in document order.
                    Map<Long, List<Long>> rangeData = (Map)JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, new Feature[]{Feature.OrderedField});
                    if (CollectionUtils.isEmpty(rangeData)) {
                        evt.setCancel(true);
                        ShowMatchTipVo tipVo = new ShowMatchTipVo();
                        tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                        this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                    } else {
                        List<Long> gradeIdList = Lists.newArrayListWithExpectedSize(rangeData.size());
                        // Only the map's keys matter here, e.g. {"11":[21,22],"12":[23]} limits
                        // the picker to grades 11 and 12.
                        gradeIdList.addAll(rangeData.keySet());
                        evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));
                        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                        // Sorting by entryseq lists the allowed grades in their entry sequence
                        // rather than in id order.
                        listFilterParameter.setOrderBy("entryseq asc");
                    }
                } else {
                    evt.setCancel(true);
                    ShowMatchTipVo tipVo = new ShowMatchTipVo();
                    tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                    this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                }

            }
        }
    }

    /**
     * Same checks as the grade picker, but the allowed ids are the rank list stored under the
     * row's currently chosen grade.
     */
    private void beforeF7SelectEntryRank(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject)this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        DynamicObject standardItem = currentRowDy.getDynamicObject("standarditem");
        if (Objects.isNull(standardItem)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。", "SingleCandidateSetSalApplicationEdit_11", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long salaryStdId = currentRowDy.getLong("salarystd.id");
            if (salaryStdId == 0L) {
                ShowMatchTipVo tipVo = new ShowMatchTipVo();
                tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                evt.setCancel(true);
            } else {
                String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
                if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Map<Long, List<Long>> rangeData = (Map)JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, new Feature[]{Feature.OrderedField});
                    if (CollectionUtils.isEmpty(rangeData)) {
                        evt.setCancel(true);
                        ShowMatchTipVo tipVo = new ShowMatchTipVo();
                        tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                        this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                    } else {
                        DynamicObject grade = currentRowDy.getDynamicObject("grade");
                        if (grade != null) {
                            Long gradeId = grade.getLong("id");
                            // With {"11":[21,22]} and grade 11 selected, only ranks 21 and 22 are
                            // offered.
                            List<Long> rankIdList = rangeData.get(gradeId);
                            LOGGER.info("select gradeId={}, rankIdList={} ", gradeId, JSON.toJSONString(rankIdList));
                            evt.addCustomQFilter(new QFilter("id", "in", rankIdList));
                        } else {
                            // With no grade chosen the picker still opens, but this always-false
                            // condition makes its list empty.
                            evt.addCustomQFilter(new QFilter("1", "!=", 1));
                        }

                        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                        listFilterParameter.setOrderBy("entryseq asc");
                    }
                } else {
                    evt.setCancel(true);
                    ShowMatchTipVo tipVo = new ShowMatchTipVo();
                    tipVo.setItemName(currentRowDy.getString("standarditem.name"));
                    this.getView().showErrorNotification(ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                }

            }
        }
    }

    /**
     * Copies the first person row's onbrdinfo value into selectcandidate and disables that field;
     * does nothing when the person entry has no row.
     */
    private void lockCandidateF7() {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(entryRowEntity)) {
            return;
        }

        long candidateId = entryRowEntity.getLong("onbrdinfo");
        this.getModel().setValue("selectcandidate", Long.valueOf(candidateId));
        this.getView().setEnable(Boolean.FALSE, new String[]{"selectcandidate"});
    }

    /**
     * Resets the chosen salary structure and its scheme in both header and person row and drops
     * all persetsalrec rows.
     */
    private void cleanSalaryStructureAndRelatedField() {

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Init mode keeps these resets from raising field-change handling, so the controls must be
        // refreshed by hand below.
        model.beginInit();
        this.getModel().setValue("showsalarystructure", null);
        this.setValueToPersonEntry("salarystructure", null);
        this.getModel().deleteEntryData("persetsalrec");
        this.getModel().setValue("showstdscmvid", null);
        this.setValueToPersonEntry("stdscmvid", null);
        model.endInit();
        // Totals are recalculated only after endInit, so they are computed on the emptied record
        // entry.
        this.calTotalAmount();
        this.getView().updateView("showsalarystructure");
        this.getView().updateView("salarystructure", 0);
        this.getView().updateView("stdscmvid", 0);
        this.getView().updateView("showstdscmvid");
        this.getView().updateView("persetsalrec");
    }

    /**
     * Enables the two salary panels when a candidate is present and disables them otherwise.
     */
    private void unlockPanelIfCandidateIsNotNull(DynamicObject newOnBrdInfoDy) {
        if (Objects.nonNull(newOnBrdInfoDy)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"setsalaryinfo", "setsalaryrecord"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"setsalaryinfo", "setsalaryrecord"});
        }

    }

    /**
     * Applies only to a new bill: until a candidate is chosen the salary panels stay disabled;
     * other statuses are left unchanged.
     */
    private void lockPanelIfCandidateIsNull() {
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            Object selectedCandidate = this.getModel().getValue("selectcandidate");
            if (Objects.isNull(selectedCandidate)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"setsalaryinfo", "setsalaryrecord"});
            }

        }
    }

    /**
     * showstdscmvid is filled by code when a structure is chosen, so the user never edits it
     * directly.
     */
    private void lockShowSalaryStructure() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"showstdscmvid"});
    }

    /**
     * Stores the chosen structure on the person row, then derives its salary standard scheme. A
     * null structure clears the scheme; a structure with no scheme shows an error and clears it; a
     * scheme the user may not use shows a tip and is stored as null.
     */
    private void setSalaryStructureDBFieldAndFindStdScm(DynamicObject newValue) {
        this.setValueToPersonEntry("salarystructure", newValue);
        if (Objects.isNull(newValue)) {
            this.getModel().beginInit();
            this.getModel().setValue("showstdscmvid", null);
            this.setValueToPersonEntry("stdscmvid", null);
            this.getModel().endInit();
            this.getView().updateView("showstdscmvid");
        } else {
            // Country is filled from the structure before the scheme lookup, but only when no
            // country is set yet.
            this.setValueIfCountryIsNull(newValue);
            // Queries schemes for just this one structure id, so a non-empty result is expected to
            // hold at most that key.
            Map<Long, List<DynamicObject>> results = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Sets.newHashSet(new Long[]{Long.valueOf(newValue.getLong("id"))}));
            if (!CollectionUtils.isEmpty(results) && results.containsKey(newValue.getLong("id"))) {
                DynamicObject stdScmDy = this.getStdScmVid(results.get(newValue.getLong("id")));
                // When getStdScmVid returns null the scheme fields are left as they were.
                if (Objects.nonNull(stdScmDy)) {
                    Long stdScmBoid = stdScmDy.getLong("id");
                    // A null filter means neither a data rule nor an org filter applies, so the
                    // scheme is accepted without a permission query.
                    QFilter dataRuleForBdProp = this.getFilterForStdScm();
                    if (dataRuleForBdProp != null) {
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
                        // Only schemes with status "C" and enable "1" that also pass the rule
                        // filter count as available.
                        dataRuleForBdProp.and("status", "=", "C");
                        dataRuleForBdProp.and("enable", "=", "1");
                        DynamicObject[] stdScmDys = helper.query("id", dataRuleForBdProp.toArray());
                        Set<Long> hasDataRuleIds = Arrays.stream(stdScmDys).map((dynamicObject) -> {
                            return dynamicObject.getLong("id");
                        }).collect(Collectors.toCollection(() -> {
                            return new HashSet<>(stdScmDys.length);
                        }));
                        // A scheme outside the allowed id set is still written below, but as null,
                        // so header and person row are both cleared.
                        if (!hasDataRuleIds.contains(stdScmBoid)) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据不可用，或无薪酬体系数据权限。", "SingleCandidateSetSalApplicationEdit_37", "swc-hcdm-formplugin", new Object[0]));
                            stdScmBoid = null;
                        }
                    }

                    this.getModel().beginInit();
                    this.getModel().setValue("showstdscmvid", stdScmBoid);
                    this.setValueToPersonEntry("stdscmvid", stdScmBoid);
                    this.getModel().endInit();
                    this.getView().updateView("showstdscmvid");
                }

            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。", "SingleCandidateSetSalApplicationEdit_18", "swc-hcdm-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("showstdscmvid", null);
                this.setValueToPersonEntry("stdscmvid", null);
                this.getModel().endInit();
                this.getView().updateView("showstdscmvid");
            }
        }
    }

    /**
     * Combines the user's data rule for the stdscmvid property with the org's base-data filter for
     * hcdm_stdscm. Returns null when neither exists, the only one when just one exists, and both
     * joined with and when both exist; no org filter is built while org.id is 0.
     */
    private QFilter getFilterForStdScm() {
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "stdscmvid", "47150e89000000ac");
        QFilter orgFilter = null;
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId != 0L) {
            IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
            orgFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
        }

        if (dataRuleForBdProp == null && orgFilter == null) {
            return null;
        } else if (dataRuleForBdProp == null) {
            return orgFilter;
        } else {
            return orgFilter == null ? dataRuleForBdProp : orgFilter.and(dataRuleForBdProp);
        }
    }

    /**
     * Fills the header country from the structure's country id only when none is set, so a country
     * chosen by the user is never overwritten.
     */
    private void setValueIfCountryIsNull(DynamicObject salaryStructureDy) {
        DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
        if (Objects.isNull(country)) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.setValue("country", salaryStructureDy.getLong("country.id"));
            model.endInit();
            // The value was set in init mode, so the control is refreshed explicitly.
            this.getView().updateView("country");
        }

    }

    /**
     * Limits the candidate picker to onboarding records with enrollstatus "2" or "3".
     */
    private void showCandidateF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showSalaryStructureParam = (ListShowParameter)evt.getFormShowParameter();
        showSalaryStructureParam.setCaption(ResManager.loadKDString("添加定薪人员", "SingleCandidateSetSalApplicationEdit_36", "swc-hcdm-formplugin", new Object[0]));
        evt.addCustomQFilter(new QFilter("enrollstatus", "in", Lists.newArrayList(new String[]{"2", "3"})));
        // A null set adds no department limit; a non-null set, even an empty one, restricts the
        // list to records whose aadminorg boid is in it.
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "47156aff000000ac", "department");
        if (null != adminOrgSet) {
            QFilter depFilter = new QFilter("aadminorg.boid", "in", adminOrgSet);
            // setFilter replaces the list filter parameter's filter, while the enrollstatus
            // condition travels separately as a custom filter.
            showSalaryStructureParam.getListFilterParameter().setFilter(depFilter);
        }

    }

    /**
     * The structure picker needs both org and country; each missing combination gets its own tip
     * and the picker is cancelled.
     */
    private void showSalaryStructureF7Select(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_19", "swc-hcdm-formplugin", new Object[0]));
        } else if (Objects.isNull(orgDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin", new Object[0]));
        } else if (Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_21", "swc-hcdm-formplugin", new Object[0]));
        } else {
            // Once a scheme is already shown, structures are further narrowed to those belonging
            // to that scheme, so a changed structure stays consistent with it.
            QFilter salayStructureQFilter = CandidateSetSalApplyHelper.getSalaryStructureFilterByCountryIdAndOrgId(countryDy.getLong("id"), orgDy.getLong("id"));
            DynamicObject stdScmDy = this.getModel().getDataEntity().getDynamicObject("showstdscmvid");
            if (stdScmDy != null) {
                Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
                salayStructureQFilter.and("id", "in", salaryStructureIds);
            }

            ListShowParameter showSalaryStructureParam = (ListShowParameter)evt.getFormShowParameter();
            showSalaryStructureParam.getListFilterParameter().setFilter(salayStructureQFilter);
        }
    }

    /**
     * Only the view status locks the candidate field; in other statuses it stays as the form
     * defines it.
     */
    private void setCandidateF7Visible() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == status) {
            this.lockCandidateF7();
        }

    }

    /**
     * Mirrors the first person row into header display fields; does nothing when that row is
     * absent.
     */
    private void showFields() {
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (!Objects.isNull(personDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP.entrySet()) {
                // In this map the key is the person-row field and the value is the header field.
                this.getModel().setValue(entry.getValue(), personDy.get(entry.getKey()));
            }

            Map<String, String> fieldMap = this.getFieldMap();
            if (!CollectionUtils.isEmpty(fieldMap)) {
                for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                    // This map is the other way round: the key is the header field and the value
                    // is the person-row field.
                    this.getModel().setValue(entry.getKey(), personDy.get(entry.getValue()));
                }
            }

            // Refreshes both panels so that the values written above are shown.
            this.getView().updateView("setsalaryinfo");
            this.getView().updateView("personinfo");
        }

    }

}
