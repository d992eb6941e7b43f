/*
 * Drives a single-candidate salary-setting application form. It fills the salary structure from a
 * chosen pay scheme and reacts to added, deleted and bound rows in the "persetsalrec" entry. When
 * an item or its effective date changes on a row, it matches the pay standards again. Match
 * results come back as a map keyed by candidate id and then by standard item id, and they feed
 * currency, frequency, grade and rank on the edited row; the confirmed-amount label is then
 * rebuilt from all rows. The person entry "candsetsalperson" is always read at row 0, so the code
 * works with one candidate per bill. Button, approval-panel and status-label visibility come from
 * "isdraft" and "billstatus".
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,EntryGridBindDataListener{

    /**
     * Maps a status key ("draft" or a billstatus code) to a pair: the key is the label control to
     * show and the value lists the controls to hide. Read by updateBillStatusLabel.
     */
    private Map<String,Pair<String,List<String>>> billStatusMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 根据薪酬体系对应的薪酬结构录入 默认唯一结构
     */
    private void setSalStructureByStdScm(DynamicObject stdScmDy) {
        // Acts only when no structure is set yet (id 0 means empty) and a scheme was passed. An
        // already chosen structure is never overwritten here.
        Long existSalStructureId = this.getModel().getDataEntity().getLong("showsalarystructure.id");
        if(existSalStructureId.longValue() != 0L || stdScmDy == null){
            return;
        }
        // When the scheme yields no structure ids, an error is shown, but control still falls
        // through and writes null to the structure fields below.
        Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
        // Stays null unless exactly one permitted structure is found. With several matches, the
        // field is left empty for the user to pick.
        DynamicObject salaryStructure = null;
        Set<Long> hasPermSalStructureIds = Sets.newHashSetWithExpectedSize(16);
        if(CollectionUtils.isEmpty(salaryStructureIds)){
            this.getView().showErrorNotification(ResManager.loadKDString("薪酬体系没有对应组织的薪酬结构与之匹配，请重新选择薪酬体系。","SingleCandidateSetSalApplicationEdit_42","swc-hcdm-formplugin", new Object[0]));
        } else {
            DynamicObject[] salaryStructureDys = this.queryHasPermSalStructures(salaryStructureIds);
            if(salaryStructureDys != null && salaryStructureDys.length != 0){
                if(salaryStructureDys.length == 1){
                    salaryStructure = salaryStructureDys[0];
                    hasPermSalStructureIds.add(salaryStructure.getLong("id"));
                } else {
                    Arrays.stream(salaryStructureDys).forEach(obj -> {
                        hasPermSalStructureIds.add(obj.getLong("id"));
                    });
                }
            } else {
                // A null result and an empty array are treated the same: no permitted structure,
                // so only a tip is shown.
                this.getView().showTipNotification(ResManager.loadKDString("数据不可用或没有薪酬结构的数据权限。","SingleCandidateSetSalApplicationEdit_43","swc-hcdm-formplugin", new Object[0]));
            }
        }
        // The header field and the person entry are written together between beginInit and
        // endInit, and then the header control is refreshed so the new value shows.
        this.getModel().beginInit();
        this.getModel().setValue("showsalarystructure",salaryStructure);
        this.setValueToPersonEntry("salarystructure",salaryStructure);
        this.getModel().endInit();
        this.getView().updateView("showsalarystructure");
    }

    /**
     * 查询有权限的薪酬结构
     */
    private DynamicObject[] queryHasPermSalStructures(Set<Long> salaryStructureIds) {
        // Returns null for an empty id set; the caller checks for null before reading the array.
        if(CollectionUtils.isEmpty(salaryStructureIds)){
            return null;
        }
        // The base filter keeps rows with status "C", enable "1" and an id in the given set. The
        // permission and org conditions below are ANDed onto it.
        QFilter defaultFilter = new QFilter("status", "=", "C");
        defaultFilter.and("enable", "=", "1");
        defaultFilter.and("id", "in", salaryStructureIds);

        // Adds the current user's data rule for the salarystructure property of this form. A null
        // rule means no extra restriction is added.
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(
                RequestContext.get().getCurrUserId(), "0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "salarystructure", "47150e89000000ac");
        if(dataRuleForBdProp != null) {
            defaultFilter.and(dataRuleForBdProp);
        }
        // The org-scoped base-data filter is applied only once an org is chosen. While org id is
        // 0, structures from every org pass this step.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if(orgId != 0L){
            IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
            QFilter orgFilter = baseDataService.getBaseDataFilter("hcdm_salaystructure", orgId);
            defaultFilter.and(orgFilter);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaystructure");
        return helper.loadDynamicObjectArray(new QFilter[]{defaultFilter});
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs args) {
        // New rows inherit the header effective date in "itembsed". If the header date is empty,
        // new rows keep whatever default they were given.
        final Date showSetSalaryEffDt = this.getModel().getDataEntity().getDate("showsetsalaryeffdt");
        if (Objects.nonNull(showSetSalaryEffDt)) {
            final RowDataEntity[] rowDataEntities = args.getRowDataEntities();
            for (final RowDataEntity rowDataEntity : rowDataEntities) {
                final int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue("itembsed", showSetSalaryEffDt, rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        // Recomputes the totals after a delete so the label no longer counts the removed rows.
        this.calTotalAmount();
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        List<RowDataEntity> rows = event.getRows();
        // Column locking runs only when rows are actually bound; an empty or null row list skips
        // it.
        if(!CollectionUtils.isEmpty(rows)){
            lockItemEntrySomeColumn();
        }
    }

    /**
     * 设置控件必录
     */
    private void setControlsMustInput() {
        // Basedata fields go through setMustInput. The date field is not a BasedataEdit, so it is
        // flagged directly on the DateEdit.
        this.setMustInput((BasedataEdit)this.getControl("showempgroup"));
        this.setMustInput((BasedataEdit)this.getControl("showdepcytype"));
        this.setMustInput((BasedataEdit)this.getControl("showadminorg"));
        this.setMustInput((BasedataEdit)this.getControl("showsalarystructure"));
        this.setMustInput((BasedataEdit)this.getControl("showstdscmvid"));
        this.setMustInput((BasedataEdit)this.getControl("org"));
        this.setMustInput((BasedataEdit)this.getControl("country"));
        final DateEdit dateEdit = (DateEdit)this.getControl("showsetsalaryeffdt");
        dateEdit.setMustInput(true);
    }

    /**
     * 显示审批流审批记录信息
     */
    private void setAuditRecordVisible() {
        final String billStatus = this.getModel().getDataEntity().getString("billstatus");
        final SplitContainer splitc = (SplitContainer)this.getControl("splitcontainerap");
        // The right-hand approval panel is hidden when billstatus is "A" and shown for any other
        // status.
        splitc.hidePanel(SplitDirection.right, "A".equals(billStatus));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter)) {
            String appId = formShowParameter.getAppId();
            // Opening from the "wftask" app always hides the panel, overriding the status-based
            // choice made just above.
            if (!Strings.isNullOrEmpty(appId) && "wftask".equals(appId)) {
                splitc.hidePanel(SplitDirection.right, true);
            }
        }
    }

    /**
     * 根据是否草稿及单据状态控制按钮是否可见
     */
    private void setButtonVisible() {
        final boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        // Drafts hide submit, submit-and-effect and refresh, then return, so the status checks
        // below never run for them.
        if (isDraft) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_submit", "bar_submiteffect", "refresh" });
            return;
        }
        final String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Status "D" hides only submit. Every other non-draft status shows it, and the other two
        // buttons are always shown again.
        if ("D".equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_submit" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_submit" });
        }
        this.getView().setVisible(Boolean.TRUE, new String[] { "bar_submiteffect", "refresh" });
    }

    /**
     * 设置确定薪酬汇总信息
     */
    private void setTotalAmount() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("persetsalrec");
        // Writes a single space rather than an empty string, because setCalConfirmAmount ignores
        // null or empty text and would leave the old total showing.
        if(CollectionUtils.isEmpty(entryEntities)){
            this.setCalConfirmAmount(" ");
        }else {
            this.calTotalAmount();
        }
    }

    private void calTotalAmount() {

        // The helper returns one amount string per distinct group, and these are joined with "+".
        // For example, the two strings "x" and "y" give the label "x+y". An empty list blanks the
        // label with a space.
        List<String> result = CandidateSetSalApplyHelper.getDifferentTotalAmountStrList(this.getModel().getEntryEntity("persetsalrec"));
        if(result.size()>0){
            this.setCalConfirmAmount(String.join("+",result));
        }else {
            this.setCalConfirmAmount(" ");
        }
    }

    private void setCalConfirmAmount(String str) {
        // Null or empty input leaves the label and view untouched.
        if(!Strings.isNullOrEmpty(str)){
            Label tab = (Label)this.getControl("calconfirmedamountlab");
            tab.setText(str);
            this.getView().updateView("calconfirmedamountlab");
        }
    }


    /**
     * Returns true when no standard item appears twice. An empty entry counts as valid, and rows
     * without an item are skipped. For item ids 5, 7, 5 it returns false at the third row.
     */
    private boolean checkItemEntryRepeat() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if(CollectionUtils.isEmpty(entryEntity)){
            return true;
        }
        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(entryEntity.size()) ;
        for(DynamicObject entryDy : entryEntity){
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if(Objects.nonNull(standardItem)) {
                if (itemIds.contains(standardItem.getLong("id"))) {
                    return false;
                }
                itemIds.add(standardItem.getLong("id"));
            }
        }
        return true;
    }


    /**
     * Unlike the item check, an empty person entry returns false here. Any row without a candidate
     * also returns false at once.
     */
    private boolean checkPersonEntry() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("candsetsalperson");
        if(CollectionUtils.isEmpty(entryEntity)){
            return false;
        }
        for(DynamicObject entryDy : entryEntity){
            DynamicObject candidate = entryDy.getDynamicObject("candidate");
            if(Objects.isNull(candidate)){
                return false;
            }
        }
        return true;
    }

    /**
     * 生效日期列是否显示
     */
    private void setItemBsledVisible() {

    }

    /**
     * 更新主表的薪酬核定单据状态文本框
     */
    private void updateBillStatusLabel() {
        // isdraft takes precedence over billstatus when choosing the map key. Controls are hidden
        // first and the key label is shown last, so the label ends up visible even if it also
        // appears in the hide list.
        final String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        if(isDraft){
            Pair<String, List<String>> pair = billStatusMap.get("draft");
            this.getView().setVisible(Boolean.FALSE,pair.getValue().toArray(new String[0]));
            this.getView().setVisible(Boolean.TRUE,pair.getKey());
        }else{
            Pair<String, List<String>> pair = billStatusMap.get(billStatus);
            this.getView().setVisible(Boolean.FALSE,pair.getValue().toArray(new String[0]));
            this.getView().setVisible(Boolean.TRUE, pair.getKey());
        }
    }

    /**
     * Handles a change of standard item on a "persetsalrec" row. Only the first ChangeData entry
     * is used for the row, its index and the new item.
     */
    private void getSalaryStdAndCoeffcient(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject currentRow = changeData[0].getDataEntity();
        int rowIndex = changeData[0].getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        DynamicObject matchedstdscmv = currentRow.getDynamicObject("matchedstdscmv");
        // A cleared item, or a row with no matched scheme version yet, empties the whole row and
        // stops before any matching.
        if(Objects.isNull(newValue) || Objects.isNull(matchedstdscmv)){
            this.clearCurrentRow(currentRow,rowIndex);
            return;
        }

        // Collects the item ids of every other row so the newly picked item can be checked for a
        // duplicate.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        Set<Long> standardItemIdSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for(int i = 0 ;i < entryEntity.size() ;i++){
            if(i != rowIndex) {
                DynamicObject entryDy = (DynamicObject) entryEntity.get(i);
                standardItemIdSet.add(entryDy.getLong("standarditem.id"));
            }
        }
        // An item already used on another row is rejected. This row's item is reset to null, and
        // the method stops before any matching.
        if(standardItemIdSet.contains(newValue.getLong("id"))){
            getModel().setValue("standarditem",null,rowIndex);
            return;
        }
        // Match result.
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = this.getMatchResultMap(rowIndex);
        // Standard, coefficient, currency, frequency, grade and rank are filled only when matching
        // returned something. Locking, the row effective date and the total always run afterwards.
        if(!CollectionUtils.isEmpty(matchResultMap)) {
            this.setSalaryStdAndCoefficientAndSalaRel(rowIndex, currentRow, matchResultMap,false);
            this.setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            this.setGradeAndRank(currentRow, matchResultMap);
        }
        this.lockItemEntrySomeColumn();
        this.setItemBsledForRow(rowIndex,currentRow);
        this.calTotalAmount();
    }

    /**
     * Handles a change of a row's effective date "itembsed". A null date is ignored and leaves the
     * row as it was.
     */
    private void resetMatchResultWhenBsedChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject currentRow = changeData[0].getDataEntity();
        int rowIndex = changeData[0].getRowIndex();
        Date itembsed = currentRow.getDate("itembsed");
        if(itembsed == null){
            return;
        }

        // The pay scheme comes from the first person row; id 0 means no scheme is chosen, so
        // nothing is rematched.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long stdScmBoid = personDy.getLong("stdscmvid.id");
        if(stdScmBoid == 0L){
            return;
        }
        // Rows that came from an offer skip the version lookup and the item check and go straight
        // to rematching standards.
        boolean isFromOffer = currentRow.getBoolean("isfromoffer");
        if(!isFromOffer) {
            // Picks the scheme version valid on the new date. When none matches, notMatchStdScmVid
            // handles the row and the method stops.
            DynamicObject stdScmVidDyn = HisDynMatchVersionHelper.matchVidDynByDate(itembsed, stdScmBoid, "hcdm_stdscm");

            if (stdScmVidDyn == null) {
                this.notMatchStdScmVid(rowIndex, null);
                return;
            } else {
                getModel().setValue("matchedstdscmv", stdScmVidDyn, rowIndex);
            }

            // With no item on the row yet, only the matched version is updated.
            Long itemId = currentRow.getLong("standarditem.id");
            if (itemId == null || itemId.longValue() == 0L) {
                return;
            }

            // The item must exist in the new version under the person's salary structure.
            // Otherwise a tip names the item and its seq, the item data is cleared except
            // "matchedstdscmv" (keeping the newly matched version), and the total is recomputed.
            boolean isContainItem = isContainItem(personDy, stdScmVidDyn, itemId);
            if(!isContainItem){
                SalaryStdMatchResultNew salaryStdMatchResultNew = new SalaryStdMatchResultNew();
                salaryStdMatchResultNew.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSCM);
                DecAdjApprFormUtils.showTipNotificationByMatchResult(getView(), salaryStdMatchResultNew, currentRow.getString("standarditem.name"), currentRow.getInt("seq"));
                this.clearItemInfoFromStdScm(rowIndex, Sets.newHashSet("matchedstdscmv"));
                calTotalAmount();
                return;
            }
        }

        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = this.getMatchResultMap(rowIndex);
        if(!CollectionUtils.isEmpty(matchResultMap)) {
            // Same fill sequence as the item-change path, but it passes true as the last argument
            // where that path passes false.
            this.setSalaryStdAndCoefficientAndSalaRel(rowIndex,currentRow, matchResultMap,true);
            this.setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            this.setGradeAndRank(currentRow, matchResultMap);
        }
        this.lockItemEntrySomeColumn();
        this.calTotalAmount();
    }

    /**
     * True only when some entry row of the version has an enabled item ("1"), belongs to the
     * person's salary structure and carries the given item id. An empty entry gives false.
     */
    private boolean isContainItem(DynamicObject personDy, DynamicObject stdScmVidDyn, Long itemId) {
        boolean isContainItem = false;
        long structId = personDy.getLong("salarystructure.id");
        DynamicObjectCollection officeSlyItems = stdScmVidDyn.getDynamicObjectCollection("entryentity");
        if(SWCListUtils.isEmpty(officeSlyItems)){
            return isContainItem;
        }
        for(DynamicObject officeSlyItem : officeSlyItems){
            if(SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"),"1")
                    && officeSlyItem.getLong("salstructurent.id") == structId
                    && itemId.equals(officeSlyItem.getLong("standarditem.id"))){
                isContainItem = true;
                break;
            }
        }

        return isContainItem;
    }

    private void setGradeAndRank(final DynamicObject currentRow, final Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // The candidate id selects the inner result map, and the row's item id then selects one
        // result. Nothing happens while the row has no item (id 0).
        final DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        final long candidateId = personDy.getLong("candidate.id");
        final Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        final long standardItemId = currentRow.getLong("standarditem.id");
        if (standardItemId != 0L) {
            // seq is treated as 1-based, so the row index is seq - 1; a row with seq 3 is written
            // at index 2.
            final int seq = currentRow.getInt("seq");
            final SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
            final String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
            // Any value other than "1" clears both grade and rank on the row.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                this.getModel().setValue("grade", null, seq - 1);
                this.getModel().setValue("rank", null, seq - 1);
            }
            // Reads grade after the step above may have cleared it. When the result has no grade
            // (null or 0) and the row's grade is empty, salarypercent and salaryseeprate are
            // cleared too.
            if ((Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId().longValue())
                    && this.getModel().getValue("grade", seq - 1) == null) {
                this.getModel().setValue("salarypercent", null, seq - 1);
                this.getModel().setValue("salaryseeprate", null, seq - 1);
            }
        }
    }

    /**
     * Nulls every field listed in PERSETSALREC_LIST for the row and refreshes each cell. Locking
     * runs before endInit so it sees the cleared row.
     */
    private void clearCurrentRow(DynamicObject currentRow, int rowIndex) {
        this.getModel().beginInit();
        for (String key : CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST) {
            this.getModel().setValue(key, null, rowIndex);
            this.getView().updateView(key, rowIndex);
        }
       this.lockItemEntrySomeColumn();
        this.getModel().endInit();
    }


    private void setCurrencyAndFrequencyForRow(final DynamicObject currentRow, final Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        final DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        final long candidateId = personDy.getLong("candidate.id");
        final Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        // Gathers the standard-table version ids from all of the candidate's results and loads
        // them in a single call. Each row is then served from that map.
        final Set<Long> salaryStdIds = salaryStdMatchResultMap.values().stream().map(SalaryStdMatchResultNew::getStdTableVid).collect(Collectors.toSet());
        final Map<Long, DynamicObject> salaryStdIdToDyMap = CandidateSetSalApplyHelper.getSalaryStdMap(salaryStdIds);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); ++i) {
                final DynamicObject entryDy = (DynamicObject)entryEntity.get(i);
                final long standardItemId = entryDy.getLong("standarditem.id");
                // With a null currentRow every row is processed; otherwise only rows whose item id
                // equals the current row's item.
                if (!Objects.nonNull(currentRow) || standardItemId == currentRow.getLong("standarditem.id")) {
                    final SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
                    if (salaryStdMatchResult != null) {
                        final DynamicObject salaryStdDy = salaryStdIdToDyMap.get(salaryStdMatchResult.getStdTableVid());
                        // Rows whose standard table was not loaded are skipped and keep their
                        // currency and frequency.
                        if (!Objects.nonNull(salaryStdDy)) {
                            continue;
                        }
                        this.getModel().beginInit();
                        boolean isFromOffer = entryDy.getBoolean("isfromoffer");
                        // Offer rows only fill a currency or frequency that is still empty. Other
                        // rows always take the values from the standard table.
                        if(isFromOffer){
                            if(this.getModel().getValue("currency",i) == null){
                                this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                            }
                            if(this.getModel().getValue("frequency",i) == null){
                                this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                            }
                        }else {
                            this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                            this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                        }
                        this.getView().updateView("currency", i);
                        this.getView().updateView("frequency", i);
                        this.getModel().endInit();
                        // After endInit, the standard's currency is set as the grid's format info
                        // for the currency field. Because this runs per matching row, the last
                        // processed row's currency is the one left in place.
                        final IDataEntityProperty currencyField = this.getModel().getDataEntityType().findProperty("currency");
                        final EntryGrid entryGrid = (EntryGrid)this.getControl("persetsalrec");
                        entryGrid.setFmtInfo(currencyField, salaryStdDy.getDynamicObject("currency"));
                    }
                }
            }
        }

    }




}
