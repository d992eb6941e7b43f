/*
 * Drives the edit form of a salary adjustment application bill, reacting to its tabs, toolbar,
 * operations and header field changes. It shows or hides wizard buttons and side panels from the
 * bound scheme, the audit and bill statuses and the active tab. It also keeps the nine-grid chart
 * and the little-K analysis in step with the bill. Changes to the adjustment reason, country,
 * standard items and calculation type go through two steps. beforePropertyChanged caches the old
 * and new values in the page cache and opens a confirm dialog, then confirmCallBack either applies
 * the linked changes or restores the old value, setting a one-shot flag so the restore does not
 * prompt again. Standard item changes are turned into per-file add and delete maps, passed to the
 * callback as JSON in the page cache, and saved to the adjustment person records in batches inside
 * transactions.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.NineGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调薪申请单编辑界面
 */
public class AdjApproveBillEdit extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Shared logger; it records the progress of adding items, failed batches during item changes,
     * and file versions skipped because they have no salary structure.
     */
    private static Log logger = LogFactory.getLog(AdjApproveBillEdit.class);

    /**
     * 每批处理的档案数量
     */
    private static final int BATCH_SIZE = 500;

    /** 审批及确认-Tab页 */
    private static final String TABPAGE_APPROVAL = "tabpageapproval";
    private static final String TABPAGE_CONFIRM = "tabpageconfirm";
    /**
     * Page-cache key where the refresh operation stores the active tab of tabap11, so that
     * afterBindData can reopen the same tab after the reload.
     */
    private static final String TABPAGETYPE = "tabPageType";

    /** 检核控制提示框  */
    private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";
    /**  当调薪类别变化时   */
    private static final String CALLBACKID_CHANGEDECADJTYPE = "callbackid_changedecadjtype";
    /**  当国家/地区变化时   */
    private static final String CALLBACKID_CHANGECOUNTRY = "callbackid_changecountry";
    /**  当调薪方式变化时   */
    private static final String CALLBACKID_CHANGECALTYPE = "callbackid_changecaltype";

    /**
     * The three standard-item dialog ids. On OK, confirmCallBack sends each to its own delete, add
     * or add-and-delete handler. On cancel, all three go to doChangeStdItemAfterCancel, which
     * restores the old item selection.
     */
    private static final String CALLBACKID_DELETESTDITEM = "callbackid_deletestditem";
    private static final String CALLBACKID_ADDSTDITEM = "callbackid_addstditem";
    private static final String CALLBACKID_ADDANDDELETESTDITEM = "callbackid_addanddeletestditem";

    /**
     * Fetched once per plugin instance; calDataAfterDecAdjTypeChange uses it to find the first
     * adjustment field configuration the current org may use for a given attribution type.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * Metadata of the hcdm_adjapprperson entity, resolved once when the plugin is built and handed
     * out by initAdjApprPersonEntityType to the copy and entry-update helpers.
     */
    private DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");

    /**
     * Wires every event source this plugin depends on. If a listener is dropped here, the matching
     * handler below silently stops running, for example the country check that guards the two F7
     * fields.
     */
    @Override
    public void registerListener(EventObject eo) {
        // 给数据标识控制表添加监听
        addClickListeners("viewnow", "thisignored", "notprompt");
        // 注册Tab的点击事件
        Tab tab = this.getControl("tabap11");
        // Both tab containers report to tabSelected, but it only reacts to the approval and
        // confirm page keys, so selections in tabap fall through to the default branch.
        tab.addTabSelectListener(this);
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        Toolbar control = this.getControl("tbmain1");
        // 注册Toolbar点击事件
        control.addItemClickListener(this);
        // Registering the scheme and standard item fields lets beforeF7Select run the country
        // check before the lookup opens and add the business type filter for items.
        BasedataEdit salAdjScmEdit = getView().getControl("salaryadjscm");
        // F7弹出前校验国家/地区字段是否填写
        salAdjScmEdit.addBeforeF7SelectListener(this);
        BasedataEdit stdItemEdit = getView().getControl("stditem");
        stdItemEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Handles the wizard step buttons and save-as-draft. The step buttons only switch the tab of
     * tabap11; the visibility refresh happens afterwards in tabSelected.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baritemaplaststep":
                // 上一步：审批Tab
                Tab tab = this.getControl("tabap11");
                tab.activeTab(TABPAGE_APPROVAL);
                break;
            case "baritemaplnextstep":
                // 下一步：确认的Tab
                tab = this.getControl("tabap11");
                tab.activeTab(TABPAGE_CONFIRM);
                break;
            case "bar_savedraft":
                //保存为草稿
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // Drafts are saved only while the form is in add-new or edit status; in any other
                // status the click does nothing and shows no message.
                if (OperationStatus.ADDNEW == formShowParameter.getStatus() || OperationStatus.EDIT == formShowParameter.getStatus()) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Checks the current user's permission on hcdm_adjapprbill with the given
                    // permission code. Without it the draft operation is never invoked and an
                    // error notification is shown instead.
                    boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm(currUserId, "hcdm_adjapprbill", "4715a0df000000ac");
                    if (isHashModifyDataPerm) {
                        // The permission was already checked above, so the option tells the
                        // savedraft operation to skip its own data permission and special data
                        // permission checks.
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("ishasright", "true");
                        operateOption.setVariableValue("skipCheckDataPermission", "true");
                        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                        this.getView().invokeOperation("savedraft", operateOption);
                    } else {
                        String content = ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjApproveBillEdit_19", "swc-hcdm-formplugin");
                        this.getView().showErrorNotification(content);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Runs after the tab has changed, so controlWizardByScm sees the new current tab. The approval
     * page also refreshes the little-K analysis, which is only shown on that page.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case "tabpageapproval":
                controlWizardByScm();
                openLittleKAnalyze();
                break;
            case "tabpageconfirm":
                controlWizardByScm();
                break;
            default:
                break;
        }
    }

    /**
     * Runs before every form operation and can cancel it. Save-type operations validate and flush
     * changed detail rows here, and afterDoOperation later clears the changedEntryRow cache
     * whatever the outcome.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObjectType adjPersonEntityType = initAdjApprPersonEntityType();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_openninegridchart":
                showNineGridChart(ShowType.MainNewTabPage);
                break;
            case "savedraft":
                // Passes the cached indexes of changed detail rows to the savedraft operation as
                // the changeEntryRowIndex option. The entry may be null when nothing was edited.
                String changedEntryRowIndexes = this.getView().getPageCache().get("changedEntryRow");
                source.getOption().setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);
                // The field configuration id lives in the form's custom parameters, set by
                // calDataAfterDecAdjTypeChange, and is copied into the model here so that it is
                // saved with the draft.
                Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
                this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
                // Marks the bill as a draft with the YES code before the savedraft operation runs.
                this.getModel().setValue("isdraft", YesOrNoEnum.YES.getCode());
                break;
            case "save":
            case "submit":
                // The two views follow different paths. Outside the audit view, the certificate
                // count and required fields are validated first. In the workflow audit view,
                // validation is skipped, changed rows are saved, and the approvewfpageflag option
                // tells the operation where it came from.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                if (!DecAdjApprFormUtils.isAuditView(formShowParameter)) {
                    // 校验证件数量
                    if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                        // A failed certificate count check cancels the save, and the changed rows
                        // are not flushed.
                        args.setCancel(true);
                        return;
                    }
                    doValidateBeforeSaveData(args, source);
                } else {
                    //工作流审批节点保存时，保存调薪明细变动数据并标记来源为审批页面
                    DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
                    source.getOption().setVariableValue("approvewfpageflag", "approvewfpage");
                }
                break;
            // Submit-effect always validates like a normal save, whether or not the form is open
            // in the audit view.
            case "donothing_submiteffect":
                // 校验证件数量
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                doValidateBeforeSaveData(args, source);
                break;
            // Stores the current tab before the reload so that afterBindData can return to it
            // instead of the default approval tab.
            case "refresh":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Tab tabAp11 = this.getView().getControl("tabap11");
                String currentTab = tabAp11.getCurrentTab();
                // 缓存当前所在的Tab页
                pageCache.put(TABPAGETYPE, currentTab);
                break;
            case "donothing_deleteentryrow":
                // 删除分录行
                if (DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source)) {
                    args.setCancel(true);
                    return;
                }
                EntryGrid entryGrid = this.getControl("adjapprdetailentry");
                int[] selectRows = entryGrid.getSelectRows();
                // With no selected rows the user gets a tip and the operation is cancelled, so
                // afterDoOperation does not recount persons.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DecAdjApprovalDetailPlugin_8", "swc-hcdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Builds a comma list of id_adjperentryid pairs for the selected rows;
                // deleteEntryRows is skipped if the list comes back empty.
                String selectRowIds = getSelectRowEntryIds(entryGrid);
                if (StringUtils.isNotEmpty(selectRowIds)) {
                    DecAdjApprFormUtils.deleteEntryRows(this.getView(), this.getModel(), selectRowIds);
                }
                break;
            case "donothing_copyentryrow":
                // Copying uses the cached hcdm_adjapprperson type; afterDoOperation then refreshes
                // the detail grid to show the new rows.
                DecAdjApprFormUtils.copyEntryRows(this.getView(), this.getModel(), adjPersonEntityType);
                break;
            default:
                break;
        }
    }

    /**
     * Validates the required fields first and returns at once if they fail, so no changed rows are
     * saved and adjfieldcfg is not touched. Only after validation passes are the pending row
     * changes flushed and the field configuration id copied from the custom parameters into the
     * model.
     */
    private void doValidateBeforeSaveData(BeforeDoOperationEventArgs eventArgs, FormOperate source) {
        // 校验必录项
        if (DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source)) {
            eventArgs.setCancel(true);
            return;
        }
        // 保存人员数据变动
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
    }

    /**
     * Releases the edit mutex after any operation unless auditstatus is A. Refreshes the visible
     * state per operation, then always refreshes the detail grid and drops the changedEntryRow
     * cache, because the next edit collects changes from scratch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The mutex is kept only while auditstatus is A; every other status releases it after each
        // operation.
        if (!this.getModel().getDataEntity().getString("auditstatus").equals("A")) {
            MutexHelper.release(this.getView());
        }
        switch (operateKey) {
            case "donothing_deleteentryrow":
                // 更新审批对象人数
                DecAdjApprFormUtils.showPersonNumber(this.getView());
                break;
            case "savedraft":
            case "save":
                // Person count, relation tips, cache cleanup and the tab title change only after a
                // successful save; the bill number label is refreshed either way.
                if (args.getOperationResult().isSuccess()) {
                    // 更新审批对象人数
                    DecAdjApprFormUtils.showPersonNumber(this.getView());
                    setRelationTipsVisible();
                    clearEntryAndRemoveCache();
                    // 保存成功后更新tab名称
                    UpdateTabNameHelper.updateTabName(getView(), "billno");
                }
                DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
                break;
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    // 更新审批对象人数
                    DecAdjApprFormUtils.showPersonNumber(this.getView());
                    setRelationTipsVisible();
                    // Submit can change the statuses that controlWizardByScm reads, so the button
                    // set is recalculated here, unlike on a plain save.
                    controlWizardByScm();
                    clearEntryAndRemoveCache();
                    // 保存成功后更新tab名称
                    UpdateTabNameHelper.updateTabName(getView(), "billno");
                }
                DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
                break;
            case "unsubmit":
                // After unsubmit the approval record panel and the whole view are refreshed, and
                // the buttons are recalculated from the new status.
                this.getView().updateView("approvalrecordap");
                controlWizardByScm();
                this.getView().updateView();
                break;
            case "refresh":
                // Rebuilds the decision panels after a refresh. With the littlekPages entry
                // removed, openLittleKAnalyze for a scheme with the decision basis enabled finds
                // no cached pages and skips the refresh call to the nine-grid view.
                DynamicObject adjAppScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
                updateNineGridChart(adjAppScm);
                getPageCache().remove("ninegridpageid");
                showNineGridChart(ShowType.InContainer);
                getPageCache().remove("littlekPages");
                openLittleKAnalyze();
                break;
            case "donothing_copyentryrow":
                this.getView().updateView("adjapprdetailentry");
                break;
            case "donothing_submiteffect":
                // Submit-effect only refreshes buttons and clears caches on success; the person
                // count and relation tips are left as they are.
                if (args.getOperationResult().isSuccess()) {
                    controlWizardByScm();
                    clearEntryAndRemoveCache();
                }
                break;
            default:
                break;
        }
        // Runs for every operation, including cancelled or failed ones that reached this handler.
        this.getView().updateView("adjapprdetailentry");
        this.getView().getPageCache().remove("changedEntryRow");
    }

    /**
     * Clears only page-cache entries and leaves the detail rows alone. Removing operateKey means a
     * later no-excess-control confirmation has no operation to rerun.
     */
    private void clearEntryAndRemoveCache() {
        this.getView().getPageCache().remove("operateKey");
        this.getView().getPageCache().remove("littlekPages");
        this.getView().getPageCache().remove("changedPropertyMap");
    }

    /**
     * Runs before the form opens. For an existing bill shown in the audit view, it forces edit
     * status unless the stored auditstatus is C. A new bill has no pkId and is left unchanged.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParam = (BillShowParameter) args.getSource();
        Object pkId = formShowParam.getPkId();
        if (pkId != null) {
            // Loads only id and auditstatus, just enough to choose the status without fetching the
            // whole bill.
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pkId, formShowParam.getFormId(), "id,auditstatus");
            String auditStatus = billObj.getString("auditstatus");
            if (DecAdjApprFormUtils.isAuditView(formShowParam) && !Objects.equals(auditStatus, "C")) {
                // 将界面状态改为编辑态
                formShowParam.setStatus(OperationStatus.EDIT);
            }
        }
    }

    /**
     * Prepares the form before data binding: it hides the progress bar and relation tips, updates
     * the person count, shows or hides the nine-grid chart, and sets the wizard buttons. It also
     * releases the edit mutex outside the audit view unless auditstatus is A.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // 隐藏进度条
        this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
        // 更新审批对象人数
        DecAdjApprFormUtils.showPersonNumber(this.getView());
        this.getView().setVisible(Boolean.FALSE, new String[]{"flextips"});
        // isfirstopen is set on the first bind, so the decision panel starts collapsed only once
        // per page and later rebinds keep whatever state the user chose.
        String flag = this.getPageCache().get("isfirstopen");
        if (null == flag) {
            Container flexPanel = this.getControl("flexdecision");
            flexPanel.setCollapse(true);
            this.getPageCache().put("isfirstopen", "1");
        }
        showNineGridChart(ShowType.InContainer);
        controlWizardByScm();
        if (!DecAdjApprFormUtils.isAuditView(this.getView().getFormShowParameter()) && !this.getModel().getDataEntity().getString("auditstatus").equals("A")) {
            MutexHelper.release(this.getView());
        }
    }

    /**
     * 控制向导式通过方案控制界面元素显示隐藏
     */
    private void controlWizardByScm() {
        // Decides which wizard controls are shown. Each rule below adds keys to visibleCtl, and
        // every key in ctrls that was not added is hidden. Example: scheme with confirm enabled,
        // not the audit view, auditstatus A, bill status not E, approval tab, approval workflow
        // with apprtype 1,2. Shown: flexpanelap14, next step, save, save draft, submit and
        // baritemap, plus littlektab if little-K is on. Hidden: previous step and the approval
        // record tab.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String approveStatus = dataEntity.getString("auditstatus");
        String bilStatus = dataEntity.getString("billstatus");
        boolean enableConfirm = dataEntity.getBoolean("salaryadjscm.enableconfirm");
        // With no scheme bound, the bill is treated as going through the approval workflow.
        boolean isApprWf = dataEntity.get("salaryadjscm") == null || dataEntity.getBoolean("salaryadjscm.isapprwf");
        boolean enableLittleK = this.getModel().getDataEntity().getBoolean("salaryadjscm.islittlek");
        boolean auditViewer = DecAdjApprFormUtils.isAuditView(this.getView().getFormShowParameter());
        Tab tabAp11 = this.getView().getControl("tabap11");
        String currentTab = tabAp11.getCurrentTab();
        // 此处按照调薪类别进行分离
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        // 定薪时按走审批流处理
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            // Bills whose attribution type is DECATTRTYPE always follow the workflow rules,
            // whatever the scheme says.
            isApprWf = true;
        }
        // The full set of controls this method manages. A control missing from this list is never
        // hidden here, even when no rule adds it.
        List<String> ctrls = Lists.newArrayList(
                // 保存按钮
                "flexpanelap14", "bar_save1",
                // 发起审批
                "bar_submit1",
                // 审批流按钮
                "baritemap", "baritemaplaststep", "baritemaplnextstep", "tabpageap",
                // 小k分析
                "littlektab", "bar_savedraft");
        // Collects the keys of the controls to show. A key can be added by more than one rule
        // without harm, because this is a set.
        Set<String> visibleCtl = Sets.newHashSetWithExpectedSize(8);
        // 查看模式不显示该面板
        if (enableConfirm && !auditViewer) {
            visibleCtl.add("flexpanelap14");
        }
        // 在确认Tab页时，显示上一步按钮
        if (StringUtils.equals(currentTab, TABPAGE_CONFIRM)) {
            visibleCtl.add("baritemaplaststep");

        }
        // 启用确认，且在审批Tab页时，显示下一步按钮
        if (enableConfirm && StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            visibleCtl.add("baritemaplnextstep");
        }
        // 暂存状态且在审批Tab页时，显示保存和存草稿按钮
        if (StringUtils.equals("A", approveStatus) && StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            visibleCtl.add("bar_save1");
            visibleCtl.add("bar_savedraft");

        }
        // 暂存或已提交、未生效且走审批流时，显示发起审批或发起方案生效按钮
        if ((StringUtils.equals("A", approveStatus) || StringUtils.equals("B", approveStatus)) && !StringUtils.equals("E", bilStatus)
                && isApprWf &&
                StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            // Both submit rules call setSubmitOrSubmitEffectBtn, which decides between baritemap
            // and bar_submit1 from the scheme's apprtype.
            setSubmitOrSubmitEffectBtn(visibleCtl);
        }
        // 暂存状态且不走审批流时，显示发起审批或发起方案生效按钮
        if (StringUtils.equals("A", approveStatus) && !isApprWf &&
                StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            setSubmitOrSubmitEffectBtn(visibleCtl);
        }

        // 非暂存或单据状态为E、G，且走审批流时，显示审批记录Tab页
        if ((!StringUtils.equals("A", approveStatus) || StringUtils.equals("E", bilStatus)
                || StringUtils.equals("G", bilStatus)) && isApprWf && StringUtils.equals(currentTab, TABPAGE_APPROVAL) && !auditViewer) {
            // The approval record tab appears only on the approval page, outside the audit view,
            // when the bill has left status A or its bill status is E or G.
            visibleCtl.add("tabpageap");
        }
        //tab审批及确认 下 显示小k分析
        if (enableLittleK && StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            visibleCtl.add("littlektab");
        }
        //定薪 向导式按钮处理
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            //显示审批流
            visibleCtl.add("baritemap");
            visibleCtl.add("bar_submit1");
        }
        // Hidden controls are ctrls minus the visible set, so every managed control ends up
        // explicitly shown or hidden each time this runs.
        Collection unVisibleBtn = CollectionUtils.removeAll(ctrls, visibleCtl);
        this.getView().setVisible(true, visibleCtl.toArray(new String[0]));
        this.getView().setVisible(false, (String[]) unVisibleBtn.toArray(new String[0]));

        // Opened from wf_approvalpage_bac, the right split panel is always hidden. Otherwise it is
        // hidden only when neither the little-K tab nor the approval record tab is visible.
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("wf_approvalpage_bac".equals(parentFormId)) {
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, !(visibleCtl.contains("littlektab") || visibleCtl.contains("tabpageap")));
        }
    }

    /**
     * 设置发起审批或发起方案生效按钮（走审批流的调薪申请单可能是发起审批，也可能是发起方案生效）
     *
     * @param visibleCtl 需要显示的控件标识集合
     */
    private void setSubmitOrSubmitEffectBtn(Set<String> visibleCtl) {
        // For a scheme that uses the approval workflow, apprtype is matched by substring. A value
        // containing 1 shows bar_submit1, a value containing 2 shows baritemap, and 1,2 shows
        // both. With no scheme, or a scheme outside the workflow, both buttons are shown.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity.get("salaryadjscm") != null && dataEntity.getBoolean("salaryadjscm.isapprwf")) {
            String apprtype = dataEntity.getString("salaryadjscm.apprtype");
            if (apprtype.contains("1")) {
                visibleCtl.add("bar_submit1");
            }
            if (apprtype.contains("2")) {
                // 发起审批
                visibleCtl.add("baritemap");
            }
        } else {
            visibleCtl.add("baritemap");
            visibleCtl.add("bar_submit1");
        }
    }

    /**
     * After data binding it fills the header labels, restores the tab saved by refresh (or opens
     * the approval tab), locks the scheme field and some advanced buttons when the bill status is
     * E, and sets whether the calculation type is required.
     */
    @Override
    public void afterBindData(EventObject evt) {
        // 界面绑定数据后，设置组织、创建人、创建时间
        setHeadInfo();
        // 判断缓存中是否已有当前Tab页
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The cached tab is only written by the refresh operation, so a normal open has no value
        // and falls back to the approval tab.
        String currentTab = (String) pageCache.get(TABPAGETYPE, String.class);
        // 获得当前页面Tab部件
        if (SWCStringUtils.isEmpty(currentTab)) {
            Tab tabAp11 = this.getControl("tabap11");
            // 为空时默认在第一个Tab页
            tabAp11.activeTab(TABPAGE_APPROVAL);
        } else {
            // 跳转到缓存中存在的Tab页
            Tab tabAp11 = this.getControl("tabap11");
            tabAp11.activeTab(currentTab);
        }
        String approveStatus = (String) this.getModel().getDataEntity().get("billstatus");
        if (StringUtils.equals("E", approveStatus)) {
            // Bill status E disables the scheme field and advanced toolbar items 7 to 11.
            this.getView().setEnable(Boolean.FALSE, "salaryadjscm", "advconbaritemap7", "advconbaritemap8", "advconbaritemap9", "advconbaritemap10", "advconbaritemap11");
        }
        // 动态设置调薪方式是否必录
        DecAdjApprFormUtils.setCalTypeMustInput(this.getView());
    }

    /**
     * Only the first entry of the change set is read, so these handlers assume a single-value
     * header change. Each handler either shows a confirm dialog or returns early; the change
     * itself still goes through, and a cancel in the dialog restores the old value afterwards.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        switch (name) {
            case "salaryadjrsn":
                handleSalaryAdjRsnBeforePropertyChange((DynamicObject) newValue, (DynamicObject) oldValue);
                break;
            case "country":
                handleCountryBeforePropertyChange(newValue, oldValue);
                break;
            case "stditem":
                handleStdItemBeforePropertyChange(newValue, oldValue);
                break;
            case "caltype":
                handleCalTypeBeforePropertyChange(newValue, oldValue);
                break;
            default:
                break;
        }

    }

    // 处理调薪方式变化前逻辑
    private void handleCalTypeBeforePropertyChange(Object newValue, Object oldValue) {
        String calTypeConfirmFlag = this.getPageCache().get("caltypeconfirmflag");
        if (calTypeConfirmFlag != null) {
            // 由确认框回调恢复旧值时不再提示
            this.getPageCache().remove("caltypeconfirmflag");
            return;
        }
        this.getModel().getEntryEntity("adjapprdetailentry");
        if (oldValue != null) {
            this.getView().getPageCache().put("pagecache_caltypeolddata", String.valueOf(oldValue));
        } else {
            this.getView().getPageCache().remove("pagecache_caltypeolddata");
        }
        if (newValue != null) {
            this.getView().getPageCache().put("pagecache_caltypenewdata", String.valueOf(newValue));
        }
        String title = ResManager.loadKDString("修改默认调薪方式，调薪明细中部分字段可能被清空，是否继续？", "AdjApproveBillEdit_21", "swc-hcdm-formplugin");
        this.getView().showConfirm(title, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_CHANGECALTYPE));

    }

    /**
     * Caches the old country as serialized data and the new one as an id string, then builds the
     * dialog lines. With no detail rows and no scheme there is nothing to warn about, so the
     * scheme and standard items are cleared at once without a dialog.
     */
    private void handleCountryBeforePropertyChange(Object newValue, Object oldValue) {
        String countryConfirmFlag = this.getPageCache().get("countryconfirmflag");
        if (countryConfirmFlag != null) {
            // 由确认框回调恢复旧值时不再提示
            this.getPageCache().remove("countryconfirmflag");
            return;
        }
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("adjapprdetailentry");
        // 获取新的国家/地区
        Long newCountryValueObj = null;
        // The new country can arrive as a loaded object or as a bare id, and both forms are
        // reduced to a Long id.
        if (newValue instanceof DynamicObject) {
            newCountryValueObj = ((DynamicObject) newValue).getLong("id");
        } else if (newValue instanceof Long) {
            newCountryValueObj = (Long) newValue;
        }
        DynamicObject oldCountryValueObj = (DynamicObject) oldValue;
        // The old value is serialized with its own type so that doCountryAfterCancel can rebuild
        // and restore it as an object.
        if (oldCountryValueObj != null) {
            this.getView().getPageCache().put("pagecache_countryolddata",
                    DynamicObjectSerializeUtil.serialize(new Object[]{oldCountryValueObj}, oldCountryValueObj.getDynamicObjectType()));
        } else {
            this.getView().getPageCache().remove("pagecache_countryolddata");
        }
        if (newCountryValueObj != null) {
            this.getView().getPageCache().put("pagecache_countrynewdata",
                    String.valueOf(newCountryValueObj));
        } else {
            this.getView().getPageCache().remove("pagecache_countrynewdata");
        }
        List<String> tipsMessageList = new ArrayList<>(10);
        // 此处按照调薪类别进行分离
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        // 标题
        String title = ResManager.loadKDString("修改或删除国家/地区，相关数据将被清空。", "AdjApproveBillEdit_8", "swc-hcdm-formplugin");
        // Warns about the detail data only when rows exist, and words it by the current
        // attribution type: DECATTRTYPE names the fixed-salary details, anything else the
        // adjustment details.
        if (entryEntityList.size() > 0) {
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                tipsMessageList.add(ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_9", "swc-hcdm-formplugin"));
            } else {
                tipsMessageList.add(ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_10", "swc-hcdm-formplugin"));
            }
        }
        Object salaryAdjScm = this.getModel().getValue("salaryadjscm");
        if (salaryAdjScm != null) {
            DynamicObject salaryAdjScmObj = (DynamicObject) salaryAdjScm;
            // Adds a line naming the bound scheme, because a confirmed country change clears the
            // scheme.
            String tips = String.format(Locale.ROOT, ResManager.loadKDString("定调薪方案：%1$s", "AdjApproveBillEdit_11", "swc-hcdm-formplugin"), salaryAdjScmObj.getString("name"));
            tipsMessageList.add(tips);
        }
        if (tipsMessageList.size() > 0) {
            // The lines are joined with CRLF into the dialog body; doCountryAfterConfirm or
            // doCountryAfterCancel finishes the change.
            this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_CHANGECOUNTRY));
        } else {
            this.getModel().setValue("salaryadjscm", null);
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * Prompts only when detail rows exist; with an empty grid, propertyChanged links the new
     * reason directly. No dialog is shown when the reason id is unchanged, when old and new share
     * an attribution type, or when there was no old reason and the new one is DECATTRTYPE. In
     * those cases no code here runs calDataAfterDecAdjTypeChange, so the details and field
     * configuration stay as they are.
     */
    private void handleSalaryAdjRsnBeforePropertyChange(DynamicObject newValueObj, DynamicObject oldValueObj) {
        String confirmFlag = this.getPageCache().get("confirmFlag");
        if (confirmFlag != null) {
            // 由确认框回调恢复旧值时不再提示
            this.getPageCache().remove("confirmFlag");
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
        if (entryEntity.size() > 0) {
            // 标题
            String title = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。", "AdjApproveBillEdit_7", "swc-hcdm-formplugin");
            List<String> tipsMessageList = new ArrayList<>(10);
            if (oldValueObj != null) {
                // The old reason is cached before the early returns, so a cancel can always
                // rebuild it through doSalaryRsnAfterCancel.
                this.getView().getPageCache().put("pagecache_salaryadjrsnolddata",
                        DynamicObjectSerializeUtil.serialize(new Object[]{oldValueObj}, oldValueObj.getDynamicObjectType()));
            }
            if (newValueObj != null) {
                String newAttrButType = newValueObj.getString("attributiontype");
                if (oldValueObj != null) {
                    if (newValueObj.getLong("id") == oldValueObj.getLong("id")) {
                        return;
                    }
                    // 前后归属类型一致时不提示
                    if (newValueObj.getString("attributiontype").equals(oldValueObj.getString("attributiontype"))) {
                        return;
                    }
                } else if (oldValueObj == null) {
                    // 原值为空且新归属类型为定薪时不提示
                    if (AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                        return;
                    }
                }
                // The warning names the detail type that will be lost: switching to DECATTRTYPE
                // clears the adjustment details, switching away clears the fixed-salary details.
                if (AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                    tipsMessageList.add(ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_5", "swc-hcdm-formplugin"));
                } else {
                    tipsMessageList.add(ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_6", "swc-hcdm-formplugin"));
                }
                if (newValueObj != null) {
                    // The new reason is cached only when one was chosen; doSalaryRsnAfterConfirm
                    // reads it back and passes it to calDataAfterDecAdjTypeChange.
                    this.getView().getPageCache().put("pagecache_salaryadjrsnnewdata",
                            DynamicObjectSerializeUtil.serialize(new Object[]{newValueObj}, newValueObj.getDynamicObjectType()));
                }
            } else {
                this.getView().getPageCache().remove("pagecache_salaryadjrsnnewdata");
                // When the reason is cleared, the warning is based on the old reason's attribution
                // type.
                if (oldValueObj != null) {
                    String attributionType = oldValueObj.getString("attributiontype");
                    if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        tipsMessageList.add(ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_6", "swc-hcdm-formplugin"));
                    } else {
                        tipsMessageList.add(ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_5", "swc-hcdm-formplugin"));
                    }
                }
            }
            this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_CHANGEDECADJTYPE));
        }
    }

    /**
     * 标准项目变化时
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void handleStdItemBeforePropertyChange(Object newValue, Object oldValue) {
        // Compares the old and new standard item ids and opens one of three dialogs, or none when
        // the selection is unchanged. Example: old 10,20 and new 20,30 give delete 10 and add 30,
        // so the combined add-and-delete dialog opens. Without detail rows the change is accepted
        // silently.
        String stdItemConfirmFlag = this.getPageCache().get("stditemconfirmflag");
        if (stdItemConfirmFlag != null) {
            // 由确认框回调恢复旧值时不再提示
            this.getPageCache().remove("stditemconfirmflag");
            return;
        }
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        if (rowCount == 0) {
            return;
        }
        // 该字段是多选基础资料集合字段，新值可能是数组或Map
        Object[] newStdItemValueObj = null;
        // The multi-select value may come as an id array or as a map whose keys are the ids, and
        // both are reduced to an array of ids.
        if (newValue instanceof Object[]) {
            newStdItemValueObj = (Object[]) newValue;
        } else if (newValue instanceof Map) {
            newStdItemValueObj = ((LinkedHashMap<?, ?>) newValue).keySet().toArray();
        }
        DynamicObjectCollection oldStdItemValueObj = (DynamicObjectCollection) oldValue;
        List<Long> stdItemOldIdList = new ArrayList<>(10);
        if (oldStdItemValueObj != null) {
            // Old ids are read from fbasedataid.id of each multi-basedata row and cached as JSON
            // for doChangeStdItemAfterCancel to restore.
            MulBasedataDynamicObjectCollection stdItemOldValue = (MulBasedataDynamicObjectCollection) oldValue;
            stdItemOldIdList = stdItemOldValue.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("pagecache_stditemolddata", JSON.toJSONString(stdItemOldIdList));
        }
        if (newStdItemValueObj != null) {
            this.getView().getPageCache().put("pagecache_stditemnewdata", JSON.toJSONString(newStdItemValueObj));
        }
        List<Long> stdItemNewIdList = new ArrayList<>(10);
        if (newStdItemValueObj != null) {
            for (Object stdItemId : newStdItemValueObj) {
                stdItemNewIdList.add((Long) stdItemId);
            }
        }
        // Delete ids are the old ones missing from the new list, and add ids the reverse. The
        // effectively final copy is needed because the old list variable is reassigned above and
        // cannot be used inside a lambda.
        List<Long> deleteStdItemList = stdItemOldIdList.stream().filter(element -> !stdItemNewIdList.contains(element)).collect(Collectors.toList());
        List<Long> finalStdItemOldIdList = stdItemOldIdList;
        List<Long> addStdItemList = stdItemNewIdList.stream().filter(element -> !finalStdItemOldIdList.contains(element)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(addStdItemList) && CollectionUtils.isNotEmpty(deleteStdItemList)) {
            showAddAndDeleteStdItemConfirmPage(addStdItemList, deleteStdItemList);
        } else if (CollectionUtils.isNotEmpty(addStdItemList)) {
            showAddStdItemConfirmPage(addStdItemList);
        } else if (CollectionUtils.isNotEmpty(deleteStdItemList)) {
            showDeleteStdItemConfirmPage(deleteStdItemList);
        }
    }

    /**
     * Runs the add and delete calculations together. It matches each person's file version at the
     * bill effective date, finds the scheme items missing from each person, and finds which of
     * each file's items are being removed. The add and delete messages are merged and sorted, and
     * both maps go into one JSON payload under addStdItem and deleteStdItem. The dialog opens only
     * if there is at least one message.
     */
    private void showAddAndDeleteStdItemConfirmPage(List<Long> addStdItemList, List<Long> deleteStdItemList) {
        DynamicObject[] adjPersonDyObjs = getAdjPersonDyObjs();
        Map<String, AdjfileMatchResult> matchResultMap = getFileStdScmByPerson(adjPersonDyObjs);
        Map<Long, List<Long>> stdScmIdToItemMap = getStdScmIdToItemMap(matchResultMap);
        Map<Long, List<Long>> personToItemMap = getPersonToItemMap(adjPersonDyObjs);
        Map<Long, Set<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, stdScmIdToItemMap, personToItemMap, matchResultMap);
        // The delete map is keyed by adjfile id, while the add map is keyed by the matched file
        // version id.
        Map<Long, List<Long>> deleteStdItemMap = getDeleteStdItemMap(deleteStdItemList, adjPersonDyObjs);

        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);

        List<String> addStdItemTipsMessageList = getAddStdItemTipsMessageList(addStdItemMap, stdItemObjMap, matchResultMap);
        List<String> deleteStdItemTipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, adjPersonDyObjs);
        addStdItemTipsMessageList.addAll(deleteStdItemTipsMessageList);
        Collections.sort(addStdItemTipsMessageList);
        if (addStdItemTipsMessageList.size() > 0) {
            Map<String, Object> addAndDeleteStdItemMap = new HashMap<>(2);
            addAndDeleteStdItemMap.put("addStdItem", addStdItemMap);
            addAndDeleteStdItemMap.put("deleteStdItem", deleteStdItemMap);
            String addAndDeleteStdItemMapJson = JSON.toJSONString(addAndDeleteStdItemMap);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_ADDANDDELETESTDITEM);
            showConfirmPage(addAndDeleteStdItemMapJson, addStdItemTipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * Maps each adjfile id to the items in its person entries that are being deleted. Files with
     * no such item get no key. A file whose person has the same item in two entries lists that id
     * twice.
     */
    private Map<Long, List<Long>> getDeleteStdItemMap(List<Long> deleteStdItemList, DynamicObject[] adjPersonDyObjs) {
        Map<Long, List<Long>> deleteStdItemMap = new HashMap<>(deleteStdItemList.size());
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            DynamicObjectCollection adjPersonDyEntryList = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonDyEntryObj : adjPersonDyEntryList) {
                long stdItemId = adjPersonDyEntryObj.getLong("standarditem.id");
                if (deleteStdItemList.contains(stdItemId)) {
                    List<Long> stdItemIdList = deleteStdItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
                    stdItemIdList.add(stdItemId);
                }
            }
        }
        return deleteStdItemMap;
    }

    /**
     * Add-only version of the combined path. The payload is the add map alone, keyed by file
     * version id, and no dialog opens when no person would gain an item.
     */
    private void showAddStdItemConfirmPage(List<Long> addStdItemList) {
        DynamicObject[] adjPersonDyObjs = getAdjPersonDyObjs();
        Map<String, AdjfileMatchResult> matchResultMap = getFileStdScmByPerson(adjPersonDyObjs);
        Map<Long, List<Long>> stdScmIdToItemMap = getStdScmIdToItemMap(matchResultMap);
        Map<Long, List<Long>> personToItemMap = getPersonToItemMap(adjPersonDyObjs);
        Map<Long, Set<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, stdScmIdToItemMap, personToItemMap, matchResultMap);

        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);

        List<String> tipsMessageList = getAddStdItemTipsMessageList(addStdItemMap, stdItemObjMap, matchResultMap);
        if (tipsMessageList.size() > 0) {
            String addStdItemMapJson = JSON.toJSONString(addStdItemMap);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_ADDSTDITEM);
            showConfirmPage(addStdItemMapJson, tipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * Writes one message per file version and item to add, skipping match results without both
     * versions, the same checks getAddStdItemMap applies. That method creates a set for every
     * result passing those checks, so the lookup finds a set, possibly empty. Item names come from
     * stdItemObjMap, which was loaded from the same add map. Duplicate messages are dropped.
     */
    private List<String> getAddStdItemTipsMessageList(Map<Long, Set<Long>> addStdItemMap, Map<Object, DynamicObject> stdItemObjMap, Map<String, AdjfileMatchResult> matchResultMap) {
        List<String> tipsMessageList = new ArrayList<>(10);
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将自动带出。", "AdjApproveBillEdit_15", "swc-hcdm-formplugin");
        for (Map.Entry<String, AdjfileMatchResult> entry : matchResultMap.entrySet()) {

            AdjfileMatchResult matchResult = entry.getValue();
            if (matchResult == null || matchResult.getAdjfileVersion() == null || matchResult.getStdScmVersion() == null) {
                continue;
            }
            DynamicObject adjFileVersion = matchResult.getAdjfileVersion();
            String adjFileNumber = adjFileVersion.getString("number");
            String personName = adjFileVersion.getString("person.name");
            String employeeNumber = adjFileVersion.getString("employee.empnumber");
            long adjFilevId = adjFileVersion.getLong("id");
            Set<Long> addItemList = addStdItemMap.get(adjFilevId);
            for (Long addItemId : addItemList) {
                DynamicObject stdItemDyObj = stdItemObjMap.get(addItemId);
                String standardItemName = stdItemDyObj.getString("name");
                String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);
                tipsMessageList.add(message);
            }
        }
        List<String> tipsUniqueMessageList = tipsMessageList.stream().distinct().collect(Collectors.toList());
        return tipsUniqueMessageList;
    }

    /**
     * Builds one match parameter per person, using the adjfile id as both the file id and the
     * union id, over a range from the bill effective date to the maximum end date. Callers read
     * the result keys back as adjfile ids.
     */
    private Map<String, AdjfileMatchResult> getFileStdScmByPerson(DynamicObject[] adjPersonDyObjs) {
        Date effectiveDate = this.getModel().getDataEntity().getDate("effectivedate");
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        List<AdjFileMatchParam> params = new ArrayList<>(10);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            AdjFileMatchParam param = new AdjFileMatchParam();
            param.setAdjFileBoId(adjFileId);
            param.setUnionId(String.valueOf(adjFileId));
            param.setBsed(effectiveDate);
            param.setBsled(maxBsled);
            params.add(param);
        }
        AdjApprovalApplicationService service = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        return service.matchAdjFileVersionWithBsedForBill(params, true, true);
    }

    /**
     * Drops duplicate messages and caps the dialog at 1000 lines; 1500 distinct messages would
     * show only the first 1000. The payload is stored under stdItemJson, where the OK handlers
     * read it back.
     */
    private void showConfirmPage(String stdItemJson, List<String> tipsMessageList, ConfirmCallBackListener confirmCallBackListener) {
        List<String> tipsUniqueMessageList = tipsMessageList.stream().distinct().collect(Collectors.toList());
        // 最多展示1000条提示信息
        if (tipsUniqueMessageList.size() > 1000) {
            tipsUniqueMessageList = tipsMessageList.stream().distinct().limit(1000).collect(Collectors.toList());
        }
        // 提示确认框
        String title = ResManager.loadKDString("修改默认定调薪项目，以下关联的数据将发生变化。", "AdjApproveBillEdit_14", "swc-hcdm-formplugin");
        this.getView().getPageCache().put("stdItemJson", stdItemJson);
        this.getView().showConfirm(title, StringUtils.join(tipsUniqueMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, confirmCallBackListener);
    }

    /**
     * Flattens every item id in the add map and loads them in one batch using the referenced type
     * of the dy_standarditem property, so message building needs no further queries.
     */
    private Map<Object, DynamicObject> getStdItemObjMap(Map<Long, Set<Long>> addStdItemMap) {
        List<Long> addItemIdList = new ArrayList<>();

        addStdItemMap.values().forEach(item -> {
            addItemIdList.addAll(item);
        });
        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("dy_standarditem");
        Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch(((DynamicObjectType) stdItemProp.getComplexType()), addItemIdList.toArray());
        return stdItemObjMap;
    }

    /**
     * 获得关联档案需要添加的项目
     *
     * @param stdItemNewIdList 新选择的项目ID列表
     * @param stdScmIdToItemMap 标准方案id到其所有项目的映射map
     * @param personToItemMap 档案id到其所有项目列表的映射
     * @param matchResultMap 档案id对匹配结果的映射
     * @return 档案id到需要添加的项目id的映射map
     */
    private Map<Long, Set<Long>> getAddStdItemMap(List<Long> stdItemNewIdList,
                                                  Map<Long, List<Long>> stdScmIdToItemMap, Map<Long, List<Long>> personToItemMap, Map<String, AdjfileMatchResult> matchResultMap) {
        // For each matched file, takes the items of its scheme version for its salary structure,
        // removes those the person already has, and keeps only those in the new selection.
        // Example: scheme items 1,2,3, person has 1, new selection 2: removing gives 2,3, keeping
        // gives 2, so the file version's set is {2}. A file whose scheme has no items for its
        // structure gets an empty set.
        Map<Long, Set<Long>> addStdItemMap = new HashMap<>(16);
        for (Map.Entry<String, AdjfileMatchResult> entry : matchResultMap.entrySet()) {
            // Result keys are the union ids set in getFileStdScmByPerson, so they parse back to
            // the adjfile ids that key personToItemMap.
            long adjFileBoId = Long.parseLong(entry.getKey());
            AdjfileMatchResult matchResult = entry.getValue();
            if (matchResult == null || matchResult.getAdjfileVersion() == null || matchResult.getStdScmVersion() == null) {
                continue;
            }

            //人员当前的档案定薪项目列表
            List<Long> personToItemList = personToItemMap.get(adjFileBoId);

            long adjFilevId = matchResult.getAdjfileVersion().getLong("id");
            long stdScmvId = matchResult.getStdScmVersion().getLong("id");
            List<Long> stdScmIdToItemList = stdScmIdToItemMap.get(stdScmvId);
            // 方案版本的项目列表为各档案共用：取副本再筛选，前面档案的筛选不影响后面的档案
            stdScmIdToItemList = stdScmIdToItemList == null ? null : new ArrayList<>(stdScmIdToItemList);

            //找出当前标准方案中而当前人员没有的项目
            if (personToItemList != null && stdScmIdToItemList != null) {
                stdScmIdToItemList.removeAll(personToItemList);
            }
            Set<Long> addItemList = addStdItemMap.computeIfAbsent(adjFilevId, key -> new LinkedHashSet<>(16));
            //过滤掉不在新选择列表中的项目
            if (stdScmIdToItemList != null) {
                stdScmIdToItemList.retainAll(stdItemNewIdList);
                addItemList.addAll(stdScmIdToItemList);
            }
        }

        return addStdItemMap;
    }

    /**
     * Maps each adjfile id to the non-zero standard item ids in its person entries. A person with
     * entries whose item ids are all zero still gets a key with an empty list.
     */
    private Map<Long, List<Long>> getPersonToItemMap(DynamicObject[] adjPersonDyObjs) {
        Map<Long, List<Long>> personToItemMap = new HashMap<>(adjPersonDyObjs.length);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            DynamicObjectCollection adjPersonEntryObjs = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonEntryObj : adjPersonEntryObjs) {
                List<Long> itemList = personToItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
                long stdItemId = adjPersonEntryObj.getLong("standarditem.id");
                if (stdItemId != 0) {
                    itemList.add(stdItemId);
                }
            }
        }
        return personToItemMap;
    }

    /**
     * Maps each scheme version id to the items in its entries whose salary structure matches the
     * file version's structure. A file version with no structure is logged and skipped, so its
     * scheme contributes no items.
     */
    private Map<Long, List<Long>> getStdScmIdToItemMap(Map<String, AdjfileMatchResult> matchResultMap) {
        Map<Long, List<Long>> stdScmIdToItemMap = new HashMap<>(matchResultMap.size());
        for (Map.Entry<String, AdjfileMatchResult> entry : matchResultMap.entrySet()) {
            AdjfileMatchResult value = entry.getValue();
            if (value == null || value.getAdjfileVersion() == null || value.getStdScmVersion() == null) {
                continue;
            }
            DynamicObject stdScmVersion = value.getStdScmVersion();
            DynamicObject adjFileVersion = value.getAdjfileVersion();
            long structId = adjFileVersion.getLong("salaystructure.id");
            if (structId == 0) {
                logger.error("adjFileVersion 's salaystructure is null, adjFileVersion id = {}", adjFileVersion.getLong("id"));
                continue;
            }
            long stdScmId = stdScmVersion.getLong("id");
            DynamicObjectCollection stdScmEntryObjs = stdScmVersion.getDynamicObjectCollection("entryentity");
            for (DynamicObject stdScmEntryObj : stdScmEntryObjs) {
                if (stdScmEntryObj.getLong("salstructurent.id") == structId) {
                    long stdItemId = stdScmEntryObj.getLong("standarditem.id");
                    List<Long> itemList = stdScmIdToItemMap.computeIfAbsent(stdScmId, key -> Lists.newArrayList());
                    itemList.add(stdItemId);
                }
            }
        }
        return stdScmIdToItemMap;
    }

    /**
     * Delete-only path. Its payload is the plain list of removed item ids rather than a per-file
     * map, and no dialog opens when no person holds any of those items.
     */
    private void showDeleteStdItemConfirmPage(List<Long> deleteStdItemList) {
        DynamicObject[] adjPersonDyObjs = getAdjPersonDyObjs();
        List<String> tipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, adjPersonDyObjs);

        if (tipsMessageList.size() > 0) {
            String stdItemJson = JSON.toJSONString(deleteStdItemList);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_DELETESTDITEM);
            showConfirmPage(stdItemJson, tipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * One message per person entry whose item is in the given list, using the person's own name
     * and number and the linked file number. A person holding several removed items gets one line
     * for each.
     */
    private List<String> getDeleteStdItemTipsMessageList(List<Long> stdItemOldIdList, DynamicObject[] adjPersonDyObjs) {
        List<String> tipsMessageList = new ArrayList<>(10);
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将被删除。", "AdjApproveBillEdit_13", "swc-hcdm-formplugin");

        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            // 实际的数据库数据
            String adjFileNumber = adjPersonDyObj.getString("adjfile.number");
            String personName = adjPersonDyObj.getString("name");
            String employeeNumber = adjPersonDyObj.getString("number");

            DynamicObjectCollection adjPersonDyEntryDyObjs = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonDyEntryObj : adjPersonDyEntryDyObjs) {
                String standardItemName = adjPersonDyEntryObj.getString("standarditem.name");
                // 只提示将被删除的项目
                if (stdItemOldIdList.contains(adjPersonDyEntryObj.getLong("standarditem.id"))) {
                    String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);
                    tipsMessageList.add(message);
                }
            }
        }
        return tipsMessageList;
    }

    /**
     * Reacts after a header value has changed. Currency updates the detail rows and refreshes
     * little-K. A scheme change rebuilds the decision panels and buttons. A reason change is
     * linked here only when the grid is empty, since otherwise the confirm dialog handles it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        switch (name) {
            case "currency":
                updateEntryRowIfCurrencyChange();
                // 币别变化后刷新小k分析
                openLittleKAnalyze();
                break;
            case "salaryadjscm":
                // The new scheme is read from the change set's data entity. updateNineGridChart
                // leaves the decision button alone when the scheme was cleared.
                DynamicObject adjAppScm = (DynamicObject) args.getChangeSet()[0].getDataEntity().getDynamicObject("salaryadjscm");
                updateNineGridChart(adjAppScm);
                getPageCache().remove("ninegridpageid");
                showNineGridChart(ShowType.InContainer);
                getPageCache().remove("littlekPages");
                openLittleKAnalyze();
                // 控制向导管控
                controlWizardByScm();
                // Pending row edits are flushed after a scheme change, and the grid is redrawn
                // with the saved state.
                DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
                this.getView().updateView("adjapprdetailentry");
                break;
            case "totalperson":
            case "totalamount":
                // 审批对象人数或总金额变化时，更新小k分析表
                openLittleKAnalyze();
                break;
            case "billno":
                // 刷新小K分析表
                openLittleKAnalyze();
                break;
            case "salaryadjrsn":
                DynamicObject newValueObj = (DynamicObject) newValue;
                DynamicObject oldValueObj = (DynamicObject) oldValue;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
                // 分录行为空时直接联动处理，否则由确认框回调处理
                if (entryEntity.size() == 0) {
                    calDataAfterDecAdjTypeChange(newValueObj, oldValueObj);
                }
                break;
            case "caltype":
                // 刷新小K分析表
                openLittleKAnalyze();
                break;
            default:
                break;
        }
    }

    /**
     * Returns without doing anything when the calculation type is empty or the grid has no rows.
     * Otherwise it updates the rows for the bill's attribution type and redraws the grid.
     */
    private void updateEntryRowIfCalTypeChange() {
        Object calType = this.getModel().getValue("caltype");
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        //若调薪方式或分录行为空则返回
        if (calType == null || rowCount == 0) {
            return;
        }
        // 此处按照调薪类别进行分离
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        DynamicObjectType adjPersonEntityType = initAdjApprPersonEntityType();
        DecAdjApprFormUtils.updateEntryRowIfCalTypeChange(this.getView(), attributionType, adjPersonEntityType);
        this.getView().updateView("adjapprdetailentry");
    }

    /**
     * Links the bill to a new adjustment reason. Clearing the reason resets to the first permitted
     * DECATTRTYPE configuration and wipes the scheme, calculation type, person count and every
     * row. A new reason chooses the configuration by its attribution type and stores it in the
     * custom parameters. Rows are deleted only when an old reason existed with a different
     * attribution type. Afterwards, controls, labels and names are switched to match.
     */
    private void calDataAfterDecAdjTypeChange(Object newValueObj, Object oldValueObj) {
        long orgId = RequestContext.get().getOrgId();
        Long adjFieldCfgId = 0L;
        DynamicObject newValue = (DynamicObject) newValueObj;
        // 调薪类型清空时，清空相关数据
        if (newValue == null) {
            // The helper result is used without a null check, so the org must have at least one
            // permitted configuration of this type.
            DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService.getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.DECATTRTYPE.getCode());
            adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
            this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
            this.getModel().setValue("totalperson", 0);
            this.getModel().setValue("salaryadjscm", null);
            setCaltype(null);
            // 清除变动的分录行缓存数据
            this.getView().getPageCache().remove("changedEntryRow");
            // 删除所有分录行
            DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
        } else {
            DynamicObject oldValue = (DynamicObject) oldValueObj;
            String newAttrButType = newValue.getString("attributiontype");
            // 调薪明细配置与调薪类别有关联，先清空
            this.getModel().setValue("adjfieldcfg", null);
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService.getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.DECATTRTYPE.getCode());
                adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
                this.getView().getFormShowParameter().setCustomParam("attributiontype", AdjAttributionType.DECATTRTYPE.getCode());
                this.getView().getFormShowParameter().setCustomParam("adjfieldcfgid", adjFieldCfgId);
                // Caching the show parameter keeps the new attributiontype and adjfieldcfgid
                // custom parameters for later requests; beforeDoOperation and this method read
                // them back.
                this.getView().cacheFormShowParameter();
                // 切换为定薪时清空已绑定的调薪方案
                this.getModel().setValue("salaryadjscm", null);
                setCaltype(null);
            } else {
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService.getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.ADJATTRTYPE.getCode());
                adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
                this.getView().getFormShowParameter().setCustomParam("attributiontype", AdjAttributionType.ADJATTRTYPE.getCode());
                this.getView().getFormShowParameter().setCustomParam("adjfieldcfgid", adjFieldCfgId);
                this.getView().cacheFormShowParameter();
            }
            if (oldValue != null) {
                String oldAttrButType = oldValue.getString("attributiontype");
                if (!newAttrButType.equals(oldAttrButType)) {
                    this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
                    this.getView().getPageCache().remove("changedEntryRow");
                    int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
                    // 调薪类别不一致时删除所有分录行
                    if (rowCount > 0) {
                        DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
                    }
                }
            }
            // For ADJATTRTYPE an empty calculation type is filled with the property's default,
            // without raising the confirm dialog, and its required state is set again.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(newAttrButType)) {
                // 调薪方式为空时设置默认值
                ComboProp calTypeComboProp = (ComboProp) this.getModel().getProperty("caltype");
                Object defValue = calTypeComboProp.getDefValue();
                String calTypeValue = (String) this.getModel().getValue("caltype");
                if (StringUtils.isEmpty(calTypeValue)) {
                    setCaltype(defValue);
                }
                DecAdjApprFormUtils.setCalTypeMustInput(this.getView());
                this.getView().updateView("caltype");
            }
        }

        // When the reason was cleared, this custom parameter was not rewritten, so the controls
        // follow the attribution type stored by the previous change.
        String attributionType = (String) this.getView().getFormShowParameter().getCustomParam("attributiontype");
        // 控制向导式通过方案控制界面元素显示隐藏
        controlWizardByScm();
        // 隐藏指定控件
        DecAdjApprFormUtils.hideControl(attributionType, this.getView());
        // 修改面板标签名称
        DecAdjApprFormUtils.changeAdjEntryPanelLabelName(attributionType, this.getView());
        // 修改面板名称
        DecAdjApprFormUtils.changeAdjEntryPanelName(attributionType, this.getView());
        // 修改按钮名称
        DecAdjApprFormUtils.changeAdjEntryOperateButtonName(attributionType, this.getView());
        // 修改汇率日期说明
        DecAdjApprFormUtils.changeExchangeRateDateTips(attributionType, this.getView());
        this.getView().updateView("statisticpanel");
        this.getView().updateView("adjfieldcfg");
        this.getView().updateView("adjapprdetailentry");
    }

    /**
     * Sets the calculation type between beginInit and endInit, so that this internal change does
     * not go through the usual change events and does not open the calculation-type confirm
     * dialog.
     */
    private void setCaltype(Object defValue) {
        this.getModel().beginInit();
        this.getModel().setValue("caltype", defValue);
        this.getModel().endInit();
    }

    /**
     * viewnow opens the nine-grid chart in a new main tab and hides the tips. thisignored hides
     * them and sets the flag that keeps setRelationTipsVisible from showing them again on this
     * page. notprompt is registered but not handled here.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "viewnow":
                // 查看九宫格图
                showNineGridChart(ShowType.MainNewTabPage);
                this.getView().setVisible(Boolean.FALSE, new String[]{"flextips"});
                break;
            case "thisignored":
                // 本次忽略
                this.getView().setVisible(Boolean.FALSE, new String[]{"flextips"});
                this.getView().getPageCache().put("cachekey_this_ignored", "1");
                break;
            default:
        }
    }

    /**
     * 调薪币别改变时更新分录行
     */
    private void updateEntryRowIfCurrencyChange() {
        // Returns when no currency is chosen or the grid is empty; otherwise it recalculates the
        // rows for the bill's attribution type through the form utility.
        Object currency = this.getModel().getValue("currency");
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        //若币别或分录行为空则返回
        if (currency == null || rowCount == 0) {
            return;
        }
        // 此处按照调薪类别进行分离
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        DynamicObjectType adjPersonEntityType = initAdjApprPersonEntityType();
        DecAdjApprFormUtils.updateEntryRowIfCurrencyChange(this.getView(), attributionType, adjPersonEntityType);
        this.getView().updateView("adjapprdetailentry");
    }


    /***
     * 获取页面显示数据
     * 组织 创建人 创建时间
     */
    private void setHeadInfo() {
        // Copies the org name and the creator's name and number into labels, and the creation time
        // into createdate. setDataChanged(false) keeps this display-only fill from marking the
        // bill as modified.
        DynamicObject entity = this.getModel().getDataEntity();
        String orgName = entity.getString("org.name");
        String createName = entity.getString("creator.name");
        String createNumber = entity.getString("creator.number");
        Date createTime = entity.getDate("createtime");
        DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
        Label orgNameLabel = (Label) this.getView().getControl("orgname");
        Label createNameLabel = (Label) this.getView().getControl("createname");
        Label createNumLabel = (Label) this.getView().getControl("createnum");
        createNameLabel.setText(createName);
        createNumLabel.setText(createNumber);
        orgNameLabel.setText(orgName);
        this.getModel().setValue("createdate", createTime);
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存成功后，判断关联的数据是否有变化，控制提示的展示与隐藏
     */
    private void setRelationTipsVisible() {
        // 仅当调薪方案开启调薪决策依据时处理
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        // Only schemes with the decision basis enabled have relation tips. The change check runs
        // against the cached snapshot before the nine-grid page is asked to refresh, and the tips
        // appear only when something changed and the user has not chosen to ignore it.
        if (salaryAdjScm == null || !salaryAdjScm.getBoolean("isadjdecision")) {
            return;
        }
        boolean isChange = checkDecisionDataHasChanged();
        String isthisignored = this.getPageCache().get("cachekey_this_ignored");
        invokeRefreshNineGrid();
        if (!SWCStringUtils.equals("1", isthisignored) && isChange) {
            //如果关联数据有变化且本次未忽略，则显示提示
            this.getView().setVisible(Boolean.TRUE, new String[]{"flextips"});
        }
    }

    /**
     * 判断决策池关联数据是否有变化
     */
    private boolean checkDecisionDataHasChanged() {
        // Compares the cached nine-grid snapshot with one built from the current rows. With no
        // snapshot there is nothing to compare, so false. Rows with no dy_amount are dropped.
        // Business data of the scheme's date range is read for the remaining employees. Any
        // difference in entry count, key set or an entry's value returns true. Example: old keys
        // a,b and new keys a,c have the same size but different key sets, so true.
        String bizitemids = this.getPageCache().get("cachekey_hcdm_ninegrid_bieitemids");
        String oldEntity = this.getPageCache().get("cachekey_hcdm_ninegrid_compare");
        Set<Long> bieItemSet = SalaryStandardSerializationUtils.fromJsonString(bizitemids, Set.class);
        if (null == oldEntity) {
            return false;
        }
        // The snapshot is a base64 string of a serialized map from key to compare entity.
        Map<String, NineGridCompareEntity> oldEntityMap = (Map<String, NineGridCompareEntity>) SerializationUtils.deSerializeFromBase64(oldEntity);
        DynamicObjectCollection entryEntity = new DynamicObjectCollection();
        DynamicObject[] entryEntities = AdjBillEntryImpHelper.getDynamicEntryData(this.getView());
        // 移除金额为空的数据
        entryEntities = Arrays.stream(entryEntities).filter(dyObj -> dyObj.getBigDecimal("dy_amount") != null).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        entryEntity.addAll(Arrays.asList(entryEntities));
        Set<Long> allEmployeeIds = NineGridHelper.collectEmployeeIds(entryEntity);
        DynamicObject salaryadjscm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        if (null == salaryadjscm || !salaryadjscm.getBoolean("isadjdecision")) {
            return false;
        } else {
            Date beginDate = salaryadjscm.getDate("bizdatadatebegin");
            Date endDate = salaryadjscm.getDate("bizdatadateend");
            DynamicObject[] bizdatas = BizDataEntryHelper.queryBizdatasByEmployee(allEmployeeIds, bieItemSet, beginDate, endDate);
            // Only employees with business data in the range are passed on, so an employee with
            // none is treated differently from one who has some.
            Map<Long, List<DynamicObject>> personBizdatas = Arrays.stream(bizdatas).collect(Collectors.groupingBy(o -> o.getLong("employee.id")));
            Set<Long> bizDataPersonIds = personBizdatas.keySet();
            Map<String, NineGridCompareEntity> newEntityMap = NineGridHelper.getNineGridCompareEntityMap(entryEntity, bizDataPersonIds);
            if (oldEntityMap.size() != newEntityMap.size()) {
                return true;
            }
            if (!SetUtils.isEqualSet(oldEntityMap.keySet(), newEntityMap.keySet())) {
                return true;
            }
            for (Map.Entry<String, NineGridCompareEntity> entry : newEntityMap.entrySet()) {
                if (!entry.getValue().equals(oldEntityMap.get(entry.getKey()))) {
                    return true;
                }
            }
            return false;

        }

    }

    /**
     * Runs the refresh operation on the nine-grid child view, then sends its form actions through
     * this view so the client receives them.
     */
    private void invokeRefreshNineGrid() {
        IFormView ninegirdView = getNineGridFormView();
        ninegirdView.invokeOperation("donothing_refreshninegrid");
        this.getView().sendFormAction(ninegirdView);
    }

    /**
     * Finds the nine-grid child view by the page id cached under ninegridpageid.
     */
    private IFormView getNineGridFormView() {
        String ninegridpageid = this.getPageCache().get("ninegridpageid");
        return this.getView().getView(ninegridpageid);
    }

    /**
     * 打开九宫格图表
     */
    private void showNineGridChart(ShowType showType) {
        // The decision panel is shown only when a scheme with the decision basis is bound;
        // otherwise it is hidden and no chart is opened.
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        // 仅当选择调薪方案，且开启调薪决策依据时，展示九宫格图，否则隐藏
        if (salaryAdjScm == null || !salaryAdjScm.getBoolean("isadjdecision")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdecision"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexdecision"});
        AdjApprovalGridHelper.showNineGridChart(this.getView(), showType);
    }

    /**
     * 打开小K分析
     **/
    private void openLittleKAnalyze() {
        // Without the decision basis, the analysis is opened directly for the bill. With it, the
        // nine-grid view owns the analysis and is asked to refresh only after littlekPages has
        // been cached, so right after the cache is cleared this method does nothing.
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        String littlekPages = this.getView().getPageCache().get("littlekPages");
        if (salaryAdjScm == null || !salaryAdjScm.getBoolean("isadjdecision")) {
            AdjApprovalGridHelper.openLittleKAnalyze(this.getView(), null,
                    AdjNineGridSourceEnum.ADJAPPROVEBILL);
        } else {
            // 开启调薪决策依据时，由九宫格页面刷新小k分析
            if (StringUtils.isNotEmpty(littlekPages)) {
                IFormView ninegirdView = getNineGridFormView();
                ninegirdView.invokeOperation("donothing_refreshlittlek");
                this.getView().sendFormAction(ninegirdView);
            }
        }
    }

    /**
     * 根据调薪方案控制调薪决策按钮的显示
     *
     * @param adjAppScm 调薪方案
     */
    private void updateNineGridChart(DynamicObject adjAppScm) {
        // Shows the decision toolbar button only for schemes with the decision basis. A null
        // scheme leaves the button as it was.
        if (null != adjAppScm) {
            Boolean isadjdecision = Boolean.FALSE;
            if (adjAppScm.getBoolean("isadjdecision")) {
                isadjdecision = Boolean.TRUE;
            }
            this.getView().setVisible(isadjdecision, new String[]{"advconbaritemapdecision"});
        }

    }

    /**
     * Maps selected grid indexes to rows through seq minus one. Example: rows 0 and 2 pick seq 1
     * and 3 and give id_adjperentryid,id_adjperentryid. No selection returns an empty string.
     */
    private String getSelectRowEntryIds(EntryGrid entryGrid) {
        int[] selectRows = entryGrid.getSelectRows();
        List<String> selectRowIdBufList = new ArrayList<>();
        if (selectRows == null || selectRows.length == 0) {
            return selectRowIdBufList.stream().collect(Collectors.joining(","));
        }
        List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
        List<DynamicObject> selectRowEntryList = entryEntity.stream().filter(entryObj -> selectRowList.contains(entryObj.getInt("seq") - 1)).collect(Collectors.toList());
        selectRowIdBufList = selectRowEntryList.stream()
                .map(entryObj -> entryObj.getLong("id") + "_" + entryObj.getLong("adjperentryid")).collect(Collectors.toList());
        return selectRowIdBufList.stream().collect(Collectors.joining(","));
    }

    /**
     * Cancels the lookup when CountryHelper reports the country as invalid; otherwise it passes
     * the lookup on with any filters the helper added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            case "salaryadjscm":
                // 国家/地区校验不通过时取消F7
                if (CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null, beforeF7SelectEvent.getCustomQFilters(), true)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "stditem":
                // 国家/地区校验不通过时取消F7
                if (CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_standarditem", beforeF7SelectEvent.getCustomQFilters(), true)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //只显示业务类型包含1的项目
                QFilter qFilter = new QFilter("biztype", "like", "%,1,%");
                qFilter.or("biztype", "=", "1");
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Sends each dialog to its confirm or cancel handler. Any result other than Yes counts as
     * cancel. The no-excess-control dialog has no cancel handler, so cancelling it does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case CALLBACKID_CHANGECOUNTRY:
                    doCountryAfterConfirm();
                    break;
                case CALLBACKID_CHANGEDECADJTYPE:
                    doSalaryRsnAfterConfirm();
                    break;
                case CALLBACKID_NOEXCESSCONTROL:
                    doExcessControlAfterConfirm();
                    break;
                case CALLBACKID_DELETESTDITEM:
                    doDeleteStdItemAfterConfirm();
                    break;
                case CALLBACKID_ADDSTDITEM:
                    doAddStdItemAfterConfirm();
                    break;
                case CALLBACKID_ADDANDDELETESTDITEM:
                    doAddAndDeleteStdItemAfterConfirm();
                    break;
                case CALLBACKID_CHANGECALTYPE:
                    doCalTypeAfterConfirm();
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case CALLBACKID_CHANGECOUNTRY:
                    doCountryAfterCancel();
                    break;
                case CALLBACKID_CHANGEDECADJTYPE:
                    doSalaryRsnAfterCancel();
                    break;
                case CALLBACKID_DELETESTDITEM:
                case CALLBACKID_ADDSTDITEM:
                case CALLBACKID_ADDANDDELETESTDITEM:
                    doChangeStdItemAfterCancel();
                    break;
                case CALLBACKID_CHANGECALTYPE:
                    doCalTypeAfterCancel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores the cached old calculation type and sets caltypeconfirmflag so the restore does not
     * prompt again. With no cached old value, the field is cleared.
     */
    private void doCalTypeAfterCancel() {
        String oldCalType = this.getView().getPageCache().get("pagecache_caltypeolddata");
        this.getPageCache().put("caltypeconfirmflag", "true");
        if (StringUtils.isNotEmpty(oldCalType)) {
            this.getModel().setValue("caltype", oldCalType);
        } else {
            this.getModel().setValue("caltype", null);
        }
    }

    private void doCalTypeAfterConfirm() {
        updateEntryRowIfCalTypeChange();
    }

    /**
     * Requires at least one of two modify permissions and otherwise rolls back the selection.
     * Pending row edits are saved before the entries are deleted, so the delete works on the
     * latest saved data, and the grid is redrawn afterwards.
     */
    private void doDeleteStdItemAfterConfirm() {
        // 判断用户是否具有修改权限
        boolean isHashModifySalManPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "47156aff000000ac");
        boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4715a0df000000ac");
        if (!isHashModifySalManPerm && !isHashModifyDataPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16", "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }
        String oldStdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            // Here the payload is the plain id list written by showDeleteStdItemConfirmPage.
            List<Long> stdItemOldIdList = JSON.parseObject(oldStdItemJson, new TypeReference<List<Long>>() {
            }, Feature.OrderedField);
            DynamicObject[] adjPersonDyObjs = getAdjPersonDyObjs();
            // 更新前先处理变动的数据，然后重绑数据
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
            // 更新分录中明细数据
            DecAdjApprFormUtils.doDeleteEntryIfDeleteStdItem(this.getView(), stdItemOldIdList, adjPersonDyObjs);
            this.getView().updateView("adjapprdetailentry");
        }
    }

    /**
     * After the permission check and flushing pending edits, it reads the add map, packages and
     * saves the new items batch by batch, and opens an operation result form listing every file
     * and item that failed.
     */
    private void doAddStdItemAfterConfirm() {
        // 判断用户是否具有修改权限
        boolean isHashModifySalManPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "47156aff000000ac");
        boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4715a0df000000ac");
        if (!isHashModifySalManPerm && !isHashModifyDataPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16", "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }
        logger.info("doAddStdItemAfterConfirm start after perm check...");
        // 更新前先处理变动的数据，然后重绑数据
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
        logger.info("doAddStdItemAfterConfirm start after save change...");
        String stdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(stdItemJson)) {
            // The add payload's keys are file version ids, and its values are the item ids each
            // file gains.
            Map<Long, List<Long>> addStdItemMap = JSON.parseObject(stdItemJson, new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            logger.info("doAddStdItemAfterConfirm start stdItemJson is not empty, stdItemJson = {}...", stdItemJson);

            List<FileBeanForAddPerson> failedAdjFileDyObjs = doInsertEntryIfAddStdItem(addStdItemMap);
            logger.info("doAddStdItemAfterConfirm end, failedAdjFileDyObjs.size = {}", failedAdjFileDyObjs.size());
            showInsertEntryFailures(addStdItemMap, failedAdjFileDyObjs);
            // 更新界面
            this.getView().updateView("adjapprdetailentry");
        }
        logger.info("doAddStdItemAfterConfirm end...");
    }

    /**
     * Writes one message per item of each failed file, looking the items up by the file id
     * recorded for the failure. Item names are loaded again for each failed file.
     */
    private List<String> getErrorMessageAfterInsertEntry(Map<Long, List<Long>> addStdItemMap, List<FileBeanForAddPerson> failedAdjFileBeans) {
        List<String> errorMsgList = new ArrayList<>(failedAdjFileBeans.size());
        for (FileBeanForAddPerson failedAdjFileBean : failedAdjFileBeans) {
            Long adjFileId = failedAdjFileBean.getId();
            String adjFileNumber = failedAdjFileBean.getNumber();
            String personName = failedAdjFileBean.getPersonName();
            String employeeNumber = failedAdjFileBean.getEmployeeNumber();
            List<Long> stdItemList = addStdItemMap.get(adjFileId);
            BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("dy_standarditem");
            Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch(((DynamicObjectType) stdItemProp.getComplexType()), stdItemList.toArray());
            for (Long stdItemId : stdItemList) {
                DynamicObject stdItemDyObj = stdItemObjMap.get(stdItemId);
                String stdItemNumber = stdItemDyObj.getString("name");
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”自动带出失败。", "AdjApproveBillEdit_18", "swc-hcdm-formplugin"), adjFileNumber, personName, employeeNumber, stdItemNumber);
                errorMsgList.add(errorMsg);
            }
        }
        return errorMsgList;
    }

    /**
     * Add-only save. Passing a null delete map makes collectAndSaveAdjPersonDyObjs use the
     * insert-only save.
     */
    private List<FileBeanForAddPerson> doInsertEntryIfAddStdItem(Map<Long, List<Long>> addStdItemMap) {
        List<FileBeanForAddPerson> failedAdjFileDyObjs = new ArrayList<>(addStdItemMap.size());
        collectAndSaveAdjPersonDyObjs(addStdItemMap, failedAdjFileDyObjs, null);
        return failedAdjFileDyObjs;
    }

    /**
     * Processes the add map's files in batches of BATCH_SIZE; 1200 files run as 500, 500 and 200.
     * Each batch loads its files, reads this bill's existing person records for their boids,
     * packages the entries for the new items, converts the flat structure back to person objects
     * and saves them. An exception in one batch logs it, marks every file of that batch as failed
     * and moves on.
     */
    private void collectAndSaveAdjPersonDyObjs(Map<Long, List<Long>> addStdItemMap, List<FileBeanForAddPerson> failedAdjFileDyObjs, Map<Long, List<Long>> deleteStdItemMap) {
        // All item ids from every file are merged into one list, each once, and passed to each
        // batch as stdItemChange.
        List<Long> itemIdList = new ArrayList<>(addStdItemMap.size());
        addStdItemMap.values().forEach(items -> items.stream().filter(id -> !itemIdList.contains(id)).forEach(itemIdList::add));
        logger.info("collectAndSaveAdjPersonDyObjs itemIdList = {}", itemIdList);
        List<Object> adjFileIdList = new ArrayList<>(addStdItemMap.keySet());

        //分批处理
        List<List<Object>> partAdjFileIdList = Lists.partition(adjFileIdList, BATCH_SIZE);

        Map<String, Object> dTypeMap = AdjPersonPackageHelper.getBillType(this.getModel());
        // Loads the data entity with true and uses its id as the bill id, so the person records
        // are fetched for this bill.
        long billId = this.getModel().getDataEntity(true).getLong("id");
        DetailFlatStructureService structureHelper = new DetailFlatStructureService();
        DynamicObjectType adjFilePropType = (DynamicObjectType) dTypeMap.get("adjFilePropType");
        for (List<Object> subAdjFileIdList : partAdjFileIdList) {
            Map<Object, DynamicObject> fileObjMap = AdjPersonPackageHelper.loadReferenceDataBatch(adjFilePropType, subAdjFileIdList.toArray());
            try {
                Map<String, List<Long>> itemMap = new HashMap<>(1);
                itemMap.put("stdItemChange", itemIdList);
                Set<Long> adjFileBoIds = new HashSet<>(16);
                for (DynamicObject adjFileDy : fileObjMap.values()) {
                    adjFileBoIds.add(adjFileDy.getLong("boid"));
                }
                DynamicObject[] adjPersonDyDb = AdjPersonPackageHelper.getAdjPersonDyObjs(billId, adjFileBoIds);

                Map<Long, List<DynamicObject>> flatStructFromDb = AdjPersonPackageHelper.setDecAdjApprEntryInfo(fileObjMap, new ArrayList<>(), this.getModel().getDataEntity(true), dTypeMap, itemMap, adjPersonDyDb);

                List<DynamicObject> dynamicObjects = Arrays.asList(structureHelper.convertFlatStructureToPersonObj(flatStructFromDb, adjPersonDyDb));
                List<DynamicObject> adjPersonDyDbs = new ArrayList<>(dynamicObjects.size());
                adjPersonDyDbs.addAll(dynamicObjects);
                if (deleteStdItemMap == null || deleteStdItemMap.isEmpty()) {
                    // 保存数据
                    doInsertItemSaveAdjPersonDys(adjPersonDyDbs);
                } else {
                    doInsertAndDeleteItemSaveAdjPersonDys(deleteStdItemMap, adjPersonDyDbs);
                }
            } catch (Exception exc) {
                logger.error("std item change, package new person data failed", exc);
                fileObjMap.values().forEach(fileObj -> failedAdjFileDyObjs.add(new FileBeanForAddPerson(fileObj.getLong("id"), fileObj.getString("number"), fileObj.getString("person.name"), fileObj.getString("employee.empnumber"))));
            }

        }


    }

    /**
     * 在事务中保存新增项目后的人员数据
     *
     * @param dynamicObjects 新的人员分录数据
     */
    private void doInsertItemSaveAdjPersonDys(List<DynamicObject> dynamicObjects) {
        // Uses a required transaction. Any exception marks it for rollback and is rethrown, so the
        // caller's catch records the batch as failed. The handle is always closed.
        TXHandle txHandle = TX.required();
        try {
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                DecAdjApprGridHelper.saveAdjApprPerson(dynamicObjects);
            }
        } catch (Exception exc) {
            txHandle.markRollback();
            throw exc;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Same permission check and pending-row flush as the other OK handlers. It then splits the
     * combined payload into its add and delete maps and saves both, and finally redraws the grid.
     */
    private void doAddAndDeleteStdItemAfterConfirm() {
        // 判断用户是否具有修改权限
        boolean isHashModifySalManPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "47156aff000000ac");
        boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4715a0df000000ac");
        if (!isHashModifySalManPerm && !isHashModifyDataPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16", "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }
        // 更新前先处理变动的数据，然后重绑数据
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
        String stdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(stdItemJson)) {
            Map<String, Map<Long, List<Long>>> addAndDeleteStdItemMap = JSON.parseObject(stdItemJson, new TypeReference<Map<String, Map<Long, List<Long>>>>() {
            }, Feature.OrderedField);
            Map<Long, List<Long>> addStdItemMap = addAndDeleteStdItemMap.get("addStdItem");
            Map<Long, List<Long>> deleteStdItemMap = addAndDeleteStdItemMap.get("deleteStdItem");
            showInsertEntryFailures(addStdItemMap, doInsertAndDeleteEntryIfAddAndDeleteStdItem(addStdItemMap, deleteStdItemMap));
        }
        // 刷新分录中数据
        this.getView().updateView("adjapprdetailentry");
    }

    /**
     * Shows the operation result form naming the files whose items could not be brought out.
     */
    private void showInsertEntryFailures(Map<Long, List<Long>> addStdItemMap, List<FileBeanForAddPerson> failedAdjFileDyObjs) {
        if (CollectionUtils.isNotEmpty(failedAdjFileDyObjs)) {
            List<String> errorMsgList = getErrorMessageAfterInsertEntry(addStdItemMap, failedAdjFileDyObjs);
            // 去重
            errorMsgList = errorMsgList.stream().distinct().collect(Collectors.toList());
            String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
            String attributionTypeName = AdjAttributionType.getByCode(attributionType).getDisplayName();
            String title = ResManager.loadKDString("项目自动带出失败。", "AdjApproveBillEdit_16", "swc-hcdm-formplugin");
            // The title and operation name are passed through String.format with the
            // attribution type display name as argument.
            title = String.format(Locale.ROOT, title, attributionTypeName);
            String operationName = ResManager.loadKDString("自动带出项目", "AdjApproveBillEdit_17", "swc-hcdm-formplugin");
            operationName = String.format(Locale.ROOT, operationName, attributionTypeName);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operationName, title, errorMsgList);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Shared path with a delete map, so each batch is saved by
     * doInsertAndDeleteItemSaveAdjPersonDys.
     */
    private List<FileBeanForAddPerson> doInsertAndDeleteEntryIfAddAndDeleteStdItem(Map<Long, List<Long>> addStdItemMap, Map<Long, List<Long>> deleteStdItemMap) {
        List<FileBeanForAddPerson> failedAdjFileDyObjs = new ArrayList<>(addStdItemMap.size());
        collectAndSaveAdjPersonDyObjs(addStdItemMap, failedAdjFileDyObjs, deleteStdItemMap);
        return failedAdjFileDyObjs;
    }

    /**
     * Removes the deleted items from the new person objects, plus from any other affected persons
     * loaded from the database. It then saves what remains and deletes persons left with no
     * entries, lowering totalperson by the number deleted. Example: a person with items 10 and 20
     * and delete 10 keeps 20 and is saved; a person with only 10 is deleted, so totalperson goes
     * from 5 to 4.
     */
    private void doInsertAndDeleteItemSaveAdjPersonDys(Map<Long, List<Long>> deleteStdItemMap, List<DynamicObject> adjPersonDyObjs) {
        // 所有需要删除的项目ID汇总
        List<Long> deleteStdItemList = new ArrayList<>();
        deleteStdItemMap.values().forEach(deleteStdItemList::addAll);
        // 已在新生成数据中的档案不再单独查询
        List<Long> adjFileIdList = adjPersonDyObjs.stream().map(personDyObj -> AdjPersonPackageHelper.tryGetIdForFlatStructDy(personDyObj, "adjfile")).collect(Collectors.toList());
        // Files already among the new person objects are taken out of the delete map so they are
        // not loaded from the database a second time.
        deleteStdItemMap.keySet().removeIf(adjFileIdList::contains);
        if (MapUtils.isNotEmpty(deleteStdItemMap)) {
            Set<Long> adjFileBoIdSet = deleteStdItemMap.keySet();
            List<DynamicObject> deleteAdjPersonDyObjs = Arrays.asList(getAdjPersonDyObjs(adjFileBoIdSet));
            adjPersonDyObjs.addAll(deleteAdjPersonDyObjs);
        }
        if (CollectionUtils.isEmpty(adjPersonDyObjs)) {
            return;
        }
        // 删除明细分录中的需要删除的项目
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            DynamicObjectCollection adjPersonEntryDyObjs = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            // Entries are removed if their item is in the merged delete list of all files, not
            // only the list for that person's file.
            adjPersonEntryDyObjs.removeIf(item -> deleteStdItemList.contains(item.getLong("standarditem.id")));
        }


        List<DynamicObject> waitDeleteAdjApprPerList = new ArrayList<>(10);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            DynamicObjectCollection dbAdjPersonEntryList = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dbAdjPersonEntryList)) {
                waitDeleteAdjApprPerList.add(adjPersonDyObj);
            }
        }
        Set<Long> waitDeleteAdjApprPerIdSet = waitDeleteAdjApprPerList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper adjPersonServiceHelper = new SWCDataServiceHelper("hcdm_adjapprperson");
        TXHandle txHandle = TX.required();
        try {
            if (CollectionUtils.isNotEmpty(adjPersonDyObjs)) {
                adjPersonDyObjs = adjPersonDyObjs.stream().filter(personDyObj -> !waitDeleteAdjApprPerIdSet.contains(personDyObj.getLong("id"))).collect(Collectors.toList());
                DecAdjApprGridHelper.saveAdjApprPerson(adjPersonDyObjs);
            }
            if (CollectionUtils.isNotEmpty(waitDeleteAdjApprPerIdSet)) {
                adjPersonServiceHelper.delete(waitDeleteAdjApprPerIdSet.toArray());
            }


            // 更新人数
            int personCount = this.getModel().getDataEntity().getInt("totalperson");
            if (CollectionUtils.isNotEmpty(waitDeleteAdjApprPerIdSet)) {
                int size = waitDeleteAdjApprPerIdSet.size();
                Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
                DecAdjApprGridHelper.updateTotalPerson(personCount - size, pkValue);
            }
        } catch (Exception e) {
            logger.error("std item change, insert and delete entry data failed", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 定调薪项目确认框取消事件
     */
    private void doChangeStdItemAfterCancel() {
        // Restores the old item ids cached by handleStdItemBeforePropertyChange and sets
        // stditemconfirmflag so the restore does not prompt again. With no cached old value, the
        // field is cleared.
        String oldStdItemJson = this.getView().getPageCache().get("pagecache_stditemolddata");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            List<Object> stdItemOldIdList = JSON.parseObject(oldStdItemJson, new TypeReference<List<Object>>() {
            }, Feature.OrderedField);
            this.getPageCache().put("stditemconfirmflag", "true");
            this.getModel().setValue("stditem", stdItemOldIdList.toArray());
        } else {
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * 定调薪类型确认框取消事件
     */
    private void doSalaryRsnAfterCancel() {
        // Rebuilds the old reason from its serialized form using the hsbs_salaryadjustrsn type and
        // restores it, with confirmFlag set so no second dialog appears.
        String oldSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjArray[0];
            this.getPageCache().put("confirmFlag", "true");
            this.getModel().setValue("salaryadjrsn", oldValue);
        } else {
            this.getModel().setValue("salaryadjrsn", null);
        }
    }

    /**
     * 国家/地区确认框取消事件
     */
    private void doCountryAfterCancel() {
        // Rebuilds the old country using the bd_country type and restores it, setting
        // countryconfirmflag so the restore does not prompt again.
        String oldCountryJson = this.getView().getPageCache().get("pagecache_countryolddata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        this.getPageCache().put("countryconfirmflag", "true");
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjs = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjs[0];
            this.getModel().setValue("country", oldValue);
        } else {
            this.getModel().setValue("country", null);
        }

    }


    /**
     * 定调薪类型确认框确认事件
     */
    private void doSalaryRsnAfterConfirm() {
        // 判断用户是否具有修改权限
        boolean isHashModifySalManPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "47156aff000000ac");
        // On OK, rebuilds the cached old and new reasons and runs the linkage. Either value may be
        // null, which calDataAfterDecAdjTypeChange treats as a cleared or missing reason. A user
        // lacking both permissions gets an error and the old reason back.
        boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4715a0df000000ac");
        if (!isHashModifySalManPerm && !isHashModifyDataPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16", "swc-hcdm-formplugin"));
            doSalaryRsnAfterCancel();
            return;
        }
        String oldSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        String newSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnnewdata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        DynamicObject oldRsnValue = null;
        DynamicObject newRsnValue = null;
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            oldRsnValue = (DynamicObject) oldValueObjArray[0];
        }
        if (StringUtils.isNotEmpty(newSalaryRsnJson)) {
            Object[] newValueObjArray = DynamicObjectSerializeUtil.deserialize(newSalaryRsnJson, salaryAdjRsnEntityType);
            newRsnValue = (DynamicObject) newValueObjArray[0];
        }
        // 调用调薪类别变化的联动方法
        calDataAfterDecAdjTypeChange(newRsnValue, oldRsnValue);
    }


    /**
     * 国家/地区确认框确认事件
     */
    private void doCountryAfterConfirm() {
        // 判断用户是否具有修改权限
        boolean isHashModifySalManPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "47156aff000000ac");
        // On OK, compares old and new country ids, with a missing value counting as 0. Example:
        // old 1 and new 2 differ, so all rows, the person count, the scheme and the standard items
        // are cleared. Clearing the country also counts as a change. The same id causes no reset.
        boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4715a0df000000ac");
        if (!isHashModifySalManPerm && !isHashModifyDataPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16", "swc-hcdm-formplugin"));
            doCountryAfterCancel();
            return;
        }
        String oldCountryJson = this.getView().getPageCache().get("pagecache_countryolddata");
        String newCountryJson = this.getView().getPageCache().get("pagecache_countrynewdata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        DynamicObject oldValue = null;
        long oldCountryId = 0;
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            oldValue = (DynamicObject) oldValueObjArray[0];
            oldCountryId = oldValue.getLong("id");
        }
        long newCountryId = 0;
        if (StringUtils.isNotEmpty(newCountryJson)) {
            newCountryId = Long.parseLong(newCountryJson);
        }
        if (oldCountryId != newCountryId) {
            this.getModel().setValue("totalperson", 0);
            // 删除所有分录行
            DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
            this.getView().updateView("adjapprdetailentry");
            this.getModel().setValue("salaryadjscm", null);
            this.getModel().setValue("stditem", null);
        }
    }


    /**
     * 检核确认框确认事件
     */
    private void doExcessControlAfterConfirm() {
        // Reruns the operation cached under operateKey with flag_confirm_change set to true, so
        // the operation can tell that the user confirmed.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("flag_confirm_change", Boolean.TRUE.toString());
        String operateKey = this.getView().getPageCache().get("operateKey");
        this.getView().invokeOperation(operateKey, operateOption);
    }

    /**
     * 获得关联的明细分录数据，并将当前界面上的项目填充到明细上
     *
     * @return 调薪人员数据
     */
    private DynamicObject[] getAdjPersonDyObjs() {
        // Loads this bill's person records with their entries, indexes them by id (a later
        // duplicate replaces an earlier one), and copies each grid row's dy_standarditem into the
        // matching entry found by adjperentryid. The returned array holds the same objects, so
        // callers see the items now on the page rather than the saved ones.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        DynamicObject[] adjApprPersonData = DecAdjApprGridHelper.getAdjApprPersonData("id, adjfile, name, number, stdscm, entryentity, " +
                        "entryentity.id, entryentity.standarditem, entryentity.stdscmvent " +
                        ",entryentity.adjfilevent ",
                adjApprPerQueryParam);
        Map<Long, DynamicObject> groupByPersonId = new HashMap<>(100);
        if (adjApprPersonData != null && adjApprPersonData.length > 0) {
            groupByPersonId = Arrays.stream(adjApprPersonData).filter(Objects::nonNull)
                    .collect(Collectors.toMap(adjApprPersonDatum -> adjApprPersonDatum.getLong("id"), adjApprPersonDatum -> adjApprPersonDatum,
                            // id重复时后者覆盖前者
                            (a1, b1) -> b1, () -> new HashMap<>(100)));
        }

        // 以分录数据为准填补项目字段
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("adjapprdetailentry");
        if (dyColl != null && dyColl.size() > 0) {
            for (DynamicObject entryRowPage : dyColl) {
                long adjPersonId = entryRowPage.getLong("id");
                long adjPersonEntryId = entryRowPage.getLong("adjperentryid");
                DynamicObject adjPersonDy = groupByPersonId.get(adjPersonId);
                if (adjPersonDy == null) {
                    continue;
                }
                DynamicObjectCollection adjPersonEntrys = adjPersonDy.getDynamicObjectCollection("entryentity");
                if (adjPersonEntrys == null || adjPersonEntrys.isEmpty()) {
                    continue;
                }
                for (DynamicObject adjPersonEntry : adjPersonEntrys) {
                    if (adjPersonEntryId == adjPersonEntry.getLong("id")) {
                        adjPersonEntry.set("standarditem", entryRowPage.get("dy_standarditem"));
                        break;
                    }
                }
            }
        }
        return adjApprPersonData;
    }

    /**
     * 获得指定档案关联的明细分录数据
     *
     * @return 调薪人员数据
     */
    private DynamicObject[] getAdjPersonDyObjs(Set<Long> fileBoIds) {
        // Same query, limited to the given file ids and without the page overlay, so the entries
        // show the item values as saved.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjFileIds(fileBoIds);
        return DecAdjApprGridHelper.getAdjApprPersonData("id, adjfile, name, number, stdscm, entryentity, " +
                        "entryentity.id, entryentity.standarditem, entryentity.stdscmvent,entryentity.adjfilevent",
                adjApprPerQueryParam);
    }


    /**
     * Returns the hcdm_adjapprperson type cached when the plugin was built, without a new metadata
     * lookup.
     */
    private DynamicObjectType initAdjApprPersonEntityType() {
        return entityType;
    }

}
