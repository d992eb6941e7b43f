/*
 * Backs the single-candidate salary-setting application form: it fills the person entry from
 * onboarding data, matches salary standard tables for each set-salary record, and keeps preview
 * labels, the QR code and field visibility in step with the bill. Matching flows from
 * getStdMatchParam, which reads the first person row and its persetsalrec rows, to
 * getMatchResultMap, which calls the approval-application service, to
 * setSalaryStdAndCoefficientAndSalaRel, which writes one row's result after clearing its dependent
 * fields. The F7 filter helpers narrow selectable organizations, employee groups and countries by
 * the user's permissions. All state lives in the form model and view; the helpers share no fields.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.common.utils.DateUtils;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * The form works on a single candidate, so the helpers below always read person row 0 of
 * candsetsalperson and never loop over candidates, except setEscrowStaff.
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    EntryGridBindDataListener {
	
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    /**
     * Writes one set-salary row's match result into the model: it looks the result up by the first
     * person's candidate id and then by the row's standard item id, so matchResultMap must hold
     * both keys for any row that has a standard item. rowIndex is the row passed to every
     * setValue; checkChanged is not read.
     */
    private void setSalaryStdAndCoefficientAndSalaRel(int rowIndex, DynamicObject currentRow,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap, boolean checkChanged) {
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        long standardItemId = currentRow.getLong("standarditem.id");
        // A row without a standard item (id 0) is left entirely untouched, including its earlier
        // values.
        if (standardItemId != 0L) {
            // Clearing first means fields that the new result leaves unset do not keep values from
            // an earlier match; rows from an offer keep their amount, and frequency and currency
            // as well, see the two clear helpers.
            this.clearStdTableRelatedField(currentRow, rowIndex);
            this.clearCoefficientRelatedField(currentRow, rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap
                .get(standardItemId);
            // Shows a notification for this result, using the item name and the row's seq so the
            // message points to the visible row.
            DecAdjApprFormUtils.showTipNotificationByMatchResult(this.getView(), salaryStdMatchResult,
                currentRow.getString("standarditem.name"), currentRow.getInt("seq"));
            // Null or 0 are both treated as "no table" and write null, so a rematch that finds
            // nothing empties salarystd rather than keeping the old table; coefficient below
            // follows the same rule.
            Long stdTableVid = salaryStdMatchResult.getStdTableVid();
            if (Objects.nonNull(stdTableVid) && stdTableVid != 0L) {
                this.getModel().setValue("salarystd", stdTableVid, rowIndex);
            } else {
                this.getModel().setValue("salarystd", null, rowIndex);
            }

            Long coefficientVid = salaryStdMatchResult.getCoefficientVid();
            if (Objects.nonNull(coefficientVid) && coefficientVid != 0L) {
                this.getModel().setValue("coefficient", salaryStdMatchResult.getCoefficientVid(), rowIndex);
            } else {
                this.getModel().setValue("coefficient", null, rowIndex);
            }

            // The range data is stored as a JSON string in salarel; an empty or null map writes
            // nothing, so salarel keeps whatever the clear step left.
            Map<Long, List<Long>> rangeData = salaryStdMatchResult.getRangeData();
            if (!CollectionUtils.isEmpty(rangeData)) {
                this.getModel().setValue("salarel", JSON.toJSONString(rangeData), rowIndex);
            }

            // grade and rank are only written when the result carries a non-zero id, so a result
            // without a grade leaves the field as the clear step left it.
            Long gradeId = salaryStdMatchResult.getGradeId();
            if (gradeId != null && gradeId != 0L) {
                this.getModel().setValue("grade", gradeId, rowIndex);
            }

            Long rankId = salaryStdMatchResult.getRankId();
            if (rankId != null && rankId != 0L) {
                this.getModel().setValue("rank", rankId, rowIndex);
            }

        }
    }

    /**
     * Empties the coefficient-related fields of one row; the field list comes from the gather
     * service.
     */
    private void clearCoefficientRelatedField(DynamicObject currentRow, int rowIndex) {
        boolean isFromOffer = currentRow.getBoolean("isfromoffer");
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL;
        // The shared static list is copied before removing "amount", so the removal does not
        // change the list seen by later calls or other rows.
        if (isFromOffer) {
            ArrayList<String> strings = Lists
                .newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL);
            strings.remove("amount");
            clearFields = strings;
        }

        for (String key : clearFields) {
            this.getModel().setValue(key, null, rowIndex);
        }

    }

    /**
     * Same pattern as the coefficient clear, but a row from an offer keeps amount, frequency and
     * currency, so an offer's agreed pay survives a table rematch.
     */
    private void clearStdTableRelatedField(DynamicObject currentRow, int rowIndex) {
        boolean isFromOffer = currentRow.getBoolean("isfromoffer");
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL;
        if (isFromOffer) {
            ArrayList<String> strings = Lists
                .newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL);
            strings.remove("amount");
            strings.remove("frequency");
            strings.remove("currency");
            clearFields = strings;
        }

        for (String key : clearFields) {
            this.getModel().setValue(key, null, rowIndex);
        }

    }

    /**
     * Returns results keyed by candidate id and then by standard item id. With no usable
     * parameters it skips the service call and returns an immutable empty map, which callers must
     * not modify.
     */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResultMap(Integer index) {
        List<MatchStdTableForCandidateParam> matchParams = this.getStdMatchParam(index);
        if (CollectionUtils.isEmpty(matchParams)) {
            return ImmutableMap.of();
        } else {
            AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService)DomainFactory
                .getInstance(AdjApprovalApplicationService.class);
            Map<Long, Map<Long, SalaryStdMatchResultNew>> map = adjApprovalApplicationService
                .batchMatchStdTableForCandidate(matchParams);
            LOGGER.info("invoke adjApprovalApplicationService.batchMatchStdTableForCandidate map is {}",
                SerializationUtils.toJsonString(map));
            return map;
        }
    }

    /**
     * A null index builds parameters for every persetsalrec row of the first person; otherwise
     * only the row at that position is used. Example: with three rows and index 1, only row 1 is
     * checked, and if its standard item id is 0 the list stays empty and is logged.
     */
    private List<MatchStdTableForCandidateParam> getStdMatchParam(Integer index) {
        ArrayList<MatchStdTableForCandidateParam> resultList = Lists.newArrayListWithExpectedSize(10);
        // An empty person entry returns the empty list before any id is read.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            LOGGER.info("has no person");
            return resultList;
        } else {
            long candidateId = personDy.getLong("candidate.id");
            // The whole bill is attached to every parameter, so the matching service sees the bill
            // as it currently stands in the model.
            DynamicObject billObj = this.getModel().getDataEntity(true);
            long stdScmBoid = personDy.getLong("stdscmvid.id");
            long salaryStructureId = personDy.getLong("salarystructure.id");
            // Candidate, scheme version and salary structure must all be set (positive); if any is
            // missing no parameter is built. The person's stdscmvid only gates this step, while
            // each parameter carries the row's own matchedstdscmv as its scheme id.
            if (candidateId > 0L && stdScmBoid > 0L && salaryStructureId > 0L) {
                DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
                if (!CollectionUtils.isEmpty(setSalaryRecords)) {
                    for (int i = 0; i < setSalaryRecords.size(); ++i) {
                        if (index == null || index == i) {
                            DynamicObject dy = (DynamicObject)setSalaryRecords.get(i);
                            long itemId = dy.getLong("standarditem.id");
                            Date itembsed = dy.getDate("itembsed");
                            long stdScmVid = dy.getLong("matchedstdscmv.id");
                            // Rows lacking a standard item or a matched scheme version are skipped
                            // silently rather than failing the whole match.
                            if (itemId > 0L && stdScmVid > 0L) {
                                MatchStdTableForCandidateParam matchParam = new MatchStdTableForCandidateParam();
                                resultList.add(matchParam);
                                matchParam.setCandidateId(candidateId);
                                matchParam.setCandidateBillObj(billObj);
                                matchParam.setStdScmId(stdScmVid);
                                matchParam.setSalaryStructureId(salaryStructureId);
                                matchParam.setStdItemId(itemId);
                                matchParam.setBsed(itembsed);
                            }
                        }
                    }
                }
            }

            if (resultList.isEmpty()) {
                LOGGER.info("has no matchparam , candidateId = {} , stdScmBoid = {} ,salaryStructureId = {}",
                    new Object[] {candidateId, stdScmBoid, salaryStructureId});
            }

            return resultList;
        }
    }

    /**
     * Writes the recruit type name to the preview label; a null or empty name leaves the label's
     * previous text in place.
     */
    private void setPreviewRecruitType(DynamicObject onBrdBill) {
        String recruitTypeName = onBrdBill.getString("recruittype.name");
        if (!Strings.isNullOrEmpty(recruitTypeName)) {
            Label control = (Label)this.getControl("recruittypepreview");
            control.setText(recruitTypeName);
        }

    }

    /**
     * Builds the single candsetsalperson row in one batch: field names are declared from the
     * onboarding, education and qualification maps, then values are appended in the same map order
     * so each value lines up with its field. The onboarding bill is required; the education,
     * qualification, department type and industry type objects may be absent.
     */
    private void setCandidateSetSalApplFromOnBrdBill(Map<String, DynamicObject> entityDynamicObjectMap) {
        DynamicObject onBrdBill = entityDynamicObjectMap.get("hom_onbrdinfo");
        DynamicObject eduExpDy = entityDynamicObjectMap.get("hcf_caneduexp");
        DynamicObject candOcpQualDy = entityDynamicObjectMap.get("hcf_canocpqual");
        DynamicObject departmentTypeDy = entityDynamicObjectMap.get("haos_departmenttype");
        DynamicObject industryTypeDy = entityDynamicObjectMap.get("hbss_industrytype");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Between beginInit and endInit the model is in initialization mode, so filling the row
        // does not fire the usual field-change handling.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP
            .entrySet()) {
            String applyFormValues = entry.getValue();
            vs.addField(applyFormValues, new Object[0]);
        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
            vs.addField(entry.getValue(), new Object[0]);
        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
            vs.addField(entry.getValue(), new Object[0]);
        }

        List<Object> values = Lists
            .newArrayListWithExpectedSize(CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.size());

        // Basedata fields take an id rather than a whole object; every other field is copied as
        // is, except transdate, which DateUtils.setTransDate derives from the onboarding bill.
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP
            .entrySet()) {
            if (this.getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                .getProperty(entry.getValue()) instanceof BasedataProp) {
                // When separately loaded department type or industry type objects exist, their ids
                // override the ids on the onboarding bill; otherwise the bill's "<key>.id" value
                // is used.
                if ("departmenttype".equals(entry.getValue()) && Objects.nonNull(departmentTypeDy)) {
                    values.add(departmentTypeDy.getLong("id"));
                } else if ("industrytype".equals(entry.getValue()) && Objects.nonNull(industryTypeDy)) {
                    values.add(industryTypeDy.getLong("id"));
                } else {
                    values.add(onBrdBill.get(entry.getKey() + ".id"));
                }
            } else if ("transdate".equals(entry.getKey())) {
                values.add(DateUtils.setTransDate(onBrdBill));
            } else {
                values.add(onBrdBill.get(entry.getKey()));
            }
        }

        // Education values are added only when an education record exists; likewise for
        // qualifications below.
        if (Objects.nonNull(eduExpDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
                DynamicProperty property = this.getModel().getEntryEntity("candsetsalperson")
                    .getDynamicObjectType().getProperty(entry.getValue());
                // Plain basedata fields take the source's id. Multi-basedata fields need a
                // collection of the target row's own element type, hence the temporary row.
                if (property instanceof BasedataProp) {
                    values.add(eduExpDy.get(entry.getKey() + ".id"));
                } else if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection tempSchoolCharacters = eduExpDy
                        .getDynamicObjectCollection(entry.getKey());
                    // a temporary person row supplies the multi-basedata collection and is removed afterwards
                    DynamicObject personDyn = model.getEntryEntity("candsetsalperson").addNew();
                    DynamicObjectCollection schoolTypeDys = personDyn
                        .getDynamicObjectCollection(entry.getValue());
                    // Each element copies only fbasedataid_id from the source; an empty or null
                    // source still adds an empty collection, so the value count stays the same
                    // either way.
                    if (!CollectionUtils.isEmpty(tempSchoolCharacters)) {
                        for (DynamicObject tempSchoolCharacter : tempSchoolCharacters) {
                            DynamicObject schoolTypeDy = schoolTypeDys.addNew();
                            schoolTypeDy.set("fbasedataid_id", tempSchoolCharacter.getLong("fbasedataid_id"));
                        }

                        values.add(schoolTypeDys);
                    } else {
                        values.add(schoolTypeDys);
                    }

                    model.deleteEntryRow("candsetsalperson", model.getEntryCurrentRowIndex("candsetsalperson"));
                } else {
                    values.add(eduExpDy.get(entry.getKey()));
                }
            }
        }

        if (Objects.nonNull(candOcpQualDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
                if (this.getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                    .getProperty(entry.getValue()) instanceof BasedataProp) {
                    values.add(candOcpQualDy.get(entry.getKey() + ".id"));
                } else {
                    values.add(candOcpQualDy.get(entry.getKey()));
                }
            }
        }

        // Exactly one row is created from the collected values; the view is refreshed after
        // endInit so the grid shows the new row.
        vs.addRow(values.toArray());
        model.batchCreateNewEntryRow("candsetsalperson", vs);
        model.endInit();
        this.getView().updateView("candsetsalperson");
    }

    /**
     * Marks each person row as escrow staff when its department's boid differs from its
     * administrative organization's boid. showescrowstaff is a single header field rewritten for
     * every row, so the last row decides it: with two rows where the first differs and the second
     * matches, it ends up false.
     */
    private void setEscrowStaff() {
        DynamicObjectCollection personEntries = this.getModel().getEntryEntity("candsetsalperson");
        if (!CollectionUtils.isEmpty(personEntries)) {
            for (int i = 0; i < personEntries.size(); ++i) {
                DynamicObject personEntry = (DynamicObject)personEntries.get(i);
                long departmentBoId = personEntry.getLong("department.boid");
                long adminorgBoId = personEntry.getLong("adminorg.boid");
                if (departmentBoId != adminorgBoId) {
                    // Each write is wrapped in beginInit/endInit, so setting the flags does not
                    // trigger change handling; the view is updated explicitly because of that.
                    this.getModel().beginInit();
                    this.getModel().setValue("showescrowstaff", Boolean.TRUE);
                    this.getModel().setValue("escrowstaff", Boolean.TRUE, i);
                    this.getView().updateView("showescrowstaff");
                    this.getView().updateView("escrowstaff", i);
                    this.getModel().endInit();
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue("showescrowstaff", Boolean.FALSE);
                    this.getModel().setValue("escrowstaff", Boolean.FALSE, i);
                    this.getView().updateView("showescrowstaff");
                    this.getView().updateView("escrowstaff", i);
                    this.getModel().endInit();
                }
            }
        }

    }

    /**
     * Fills the preview panel from the saved bill: creator name and number go to labels, and
     * createtime is copied into createdate.
     */
    private void initPreviewPanel() {
        DynamicObject creator = this.getModel().getDataEntity().getDynamicObject("creator");
        if (Objects.nonNull(creator)) {
            Label createName = (Label)this.getControl("createname");
            Label createNum = (Label)this.getControl("createnum");
            createName.setText(creator.getString("name"));
            createNum.setText(creator.getString("number"));
        }

        Date createtime = this.getModel().getDataEntity().getDate("createtime");
        if (Objects.nonNull(createtime)) {
            this.getModel().setValue("createdate", createtime);
            // Resetting the changed flag keeps this display-only copy from marking the bill as
            // modified.
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Mirrors billno into the billno1 label and uses it as the QR code content, so both must be
     * refreshed whenever billno changes.
     */
    private void changeLabelWhenBillNoChange() {
        String billNo = (String)this.getModel().getValue("billno");
        Label billNoLabel = (Label)this.getView().getControl("billno1");
        QRCode qrCode = (QRCode)this.getView().getControl("qrcodeap");
        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            // blank content when there is no bill number yet
            qrCode.setUrl("            ");
        }

    }

    /**
     * Super users see every organization; anyone else is limited to the ids returned for this
     * form's permission item.
     */
    private void addOrgPermFilter(BeforeF7SelectEvent event) {
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addOrgPermFilter superUser = {}", superUser);
        if (!superUser) {
            // The app, entity and permission item arguments are passed exactly as the permission
            // service expects them.
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "47150e89000000ac");
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            LOGGER.info("addOrgPermFilter hasPermOrgs = {}", hasPermOrgs);
            event.addCustomQFilter(new QFilter("id", "in", hasPermOrgs));
        }
    }

    private void setPreviewRecruitTypeAfterLoadData() {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        this.setPreviewRecruitType(entryRowEntity);
    }

    /**
     * Limits employee group selection to the groups the user's permission item allows; super users
     * get no filter.
     */
    private void addEmpgroupPermFilter(BeforeF7SelectEvent event) {
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addEmpgroupPermFilter superUser = {}", superUser);
        if (!superUser) {
            String appId = "0VO5EV13=I9W";
            String entityNumber = "hcdm_singlecandsetsalappl";
            String permItemId = "47156aff000000ac";
            Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, entityNumber, permItemId);
            LOGGER.info("addEmpgroupPermFilter empgrpSet = {}", empgrpSet);
            // The condition holds for any non-null set, so an empty set still adds an "in" filter,
            // while a null set adds none.
            if (empgrpSet != null && empgrpSet.size() > 0 || empgrpSet != null && empgrpSet.size() == 0) {
                event.addCustomQFilter(new QFilter("id", "in", empgrpSet));
            }
        }
    }

    /**
     * Unlike the permission filters, this one applies to super users too: it appends the employee
     * groups that the hbss service returns for app number "hcdm" directly to the event's custom
     * filter list.
     */
    private void addEmpgroupAppFilter(BeforeF7SelectEvent event) {
        List<Long> empgoupIds = (List)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
            "getEmpgroupByAppNumber", new Object[] {"hcdm"});
        LOGGER.info("addEmpgroupAppFilter empgoupIds = {}", empgoupIds);
        List<QFilter> qFilters = event.getCustomQFilters();
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        qFilters.add(qFilter);
    }

    /**
     * There is no super-user check here; a null country set means no restriction is added, while
     * any non-null set limits selection to its ids.
     */
    private void addCountryPermFilter(BeforeF7SelectEvent event) {
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W",
            "hcdm_singlecandsetsalappl", "47150e89000000ac");
        if (countrySetByPermItem != null) {
            LOGGER.info("add country countrySetByPermItem = {}", countrySetByPermItem);
            QFilter qFilter = new QFilter("id", "in", countrySetByPermItem);
            event.getCustomQFilters().add(qFilter);
        }

    }

    /**
     * Shows position-related fields by showapositiontype: "0" shows standard position and job, "1"
     * shows position and job, "2" shows job only, and any other value, null included, shows all
     * three.
     */
    private void showPositionType() {
        String showAPositionType = this.getModel().getDataEntity().getString("showapositiontype");
        if ("0".equals(showAPositionType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"showstdposition", "showjob"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showposition"});
        } else if ("1".equals(showAPositionType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"showposition", "showjob"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showstdposition"});
        } else if ("2".equals(showAPositionType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"showjob"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showposition", "showstdposition"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"showposition", "showstdposition", "showjob"});
        }

    }
}
