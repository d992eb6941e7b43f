/*
 * Runs an entry grid that either revises salary records passed in by id (custom parameter type =
 * "revise") or adds new rows for one adjustment file (type = "addnew"). On open, initData copies
 * the record and person objects into revisionentry rows, and the bind hooks then hide columns and
 * lock cells. Each cell edit is routed by the row's attribution type to calDataAfterDecChange or
 * calDataAfterAdjChange, which re-match the salary standard through
 * DecAdjRecordRevisionFormPluginHelper and recompute amounts. Saving runs a chain of checks in
 * beforeDoOperation; the confirm callbacks re-invoke the save with OperateOption flags so that
 * prompts already answered are skipped. Per-row recalculation latches live in a model context map,
 * and a pending attribution change waits in the page cache until confirmCallBack reads it.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.formplugin.AbstractFieldLockService;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 定调薪记录修订
 */
public class DecAdjRecordRevisionFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, HyperLinkClickListener,
        BeforeF7SelectListener,BeforeBasedataSetValueListener,AfterF7SelectListener {
    /**
     * Used only for info-level traces of standard-match results and of save failure messages.
     */
    private static final Log logger = LogFactory.getLog(DecAdjRecordRevisionFormPlugin.class);
    /**
     * Option variable that the "save" confirm callback puts on the re-invoked save; when
     * validateCurrency finds it, it skips its loop, so the currency prompt appears at most once
     * per save attempt.
     */
    private static final String CALLBACK_INVOKE_CURRENCY = "callback_invoke_currency";

    /**
     * Option variable that the over-standard confirm callback sets; validateIsOverStandard then
     * skips its confirm. Rows whose excess control forbids exceeding still cancel the save even
     * with this flag.
     */
    private static final String CALLBACK_INVOKE_OVERSTANDARD = "callback_invoke_overstandard";

    /**
     * Page-cache key that holds "newentry" from beforeDoOperation until afterDoOperation removes
     * it. afterAddRow checks it so rows added by that button are not initialised there as well as
     * in afterDoOperation.
     */
    private static final String REVISION_OP_CACHEKEY = "revision_op_cachekey";

    /**
     * Operate key of the save that this form validates in beforeDoOperation and finishes in
     * afterDoOperation; both confirm callbacks re-invoke it with flags.
     */
    private static final String OP_SAVE = "donothing_save";

    /**
     * Callback id of the confirm raised when rows exceed the standard but the excess is allowed.
     */
    private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";

    /**
     * 套装带入定调薪档案主子关联BO的字段
     */
    private final String[] saveBoidFieldArr = {"company_p"};

    /**
     * 套装带入定调薪档案主子关联VID的字段
     */
    private final String[] saveVidFieldArr = {"adminorg_p", "assoadminorg_p", "job_p", "position_p",
            "stdposition_p", "jobseq_p", "jobfamily_p", "jobclass_p", "projectteam_p"};

    /**
     * Every cell that initCellLock disables on a row with no adjustment reason. Rows that have a
     * reason are locked field by field through bizLock instead.
     */
    private final String[] cells = new String[]{"standarditem_r","frequency_r","grade_r",
            "rank_r", "amountstdrange_r","amountstdrangedisplay","calctype_r","currency_r",
            "suggestminrange_r", "suggestmaxrange_r","suggestminamount_r","suggestmaxamount_r",
            "actualrange_r","actualamount_r","amount_r","overstandardtype_r","issend_r",
            "salarypercent_r","salaryseeprate_r","org_p",
            "country_p", "empgroup_p","depcytype_p", "company_p", "adminorg_p", "assoadminorg_p", "job_p", "position_p",
            "stdposition_p",  "joblevel_p", "jobgrade_p", "laborreltype_p", "laborrelstatus_p",
            "contrworkloc_p", "baselocation_r",  "entrydate_p",
            "realregulardate_p",  "jobscm_p", "jobseq_p", "jobfamily_p", "jobclass_p", "projectteam_p", "postype_p", "departmenttype_p",
            "admindivision_p", "workplace_p", "industrytype_p",  "operationequal_p", "eocpquallevel_p", "protitle_p", "protitlelevel_p", "protitletype_p",
            "pocpquallevel_p", "ocpqual_p", "schooltype_p", "diploma_p", "religion_p", "nationality_p",
            "hiscompanyname_p","hisadminorgname_p","hisjobname_p","isprobation_r","probationtime_r",
            "perprobationtime_r","bsed_r","bsled_r","datastatus_r","reason_r","remark_r", "revreason", "needpush_r", "empnumber_p", "personname_p"};

    /**
     * Columns hidden after every bind. The showallcolumns toolbar item shows them again and then
     * re-applies the adjShowColumns rule and, in add-new mode, the add-new hidden list.
     */
    private final String[] defaultHiddenColumns = new String[]{"salaystructure_p","amountstdrangedisplay", "suggestminrange_r",
            "suggestmaxrange_r","suggestminamount_r","suggestmaxamount_r", "overstandardtype_r","issend_r",
            "salarypercent_r","salaryseeprate_r","groupap2","isprobation_r","probationtime_r",
            "perprobationtime_r","reason_r","remark_r","datasource_r","creator_r",
            "createtime_r","modifier_r","modifytime_r","initbatch_r","initstatus_r","initdatasource_r",
            "hiscompanyname_p","hisadminorgname_p","hisjobname_p", "needpush_r", "empnumber_p", "personname_p"};

    /**
     * Three columns that hiddenAdjShowColumns shows only when at least one row has attribution
     * type "2"; in every other row their values are cleared.
     */
    private final String[] adjShowColumns = new String[]{"calctype_r","actualrange_r","actualamount_r"};

    /**
     * Columns hidden whenever the form is not in revise mode, and hidden again after
     * showallcolumns in add-new mode.
     */
    private final String[] addNewPageMustHiddenColumns = new String[]{"revreason","initbatch_r","initstatus_r","initdatasource_r",
            "hiscompanyname_p","hisadminorgname_p","hisjobname_p"};

    /**
     * Gate for the salaryadjrsn_r branch of propertyChanged. compareAndSet lets only a call that
     * moves it from false to true run the validation and the confirm; no code in this class sets
     * it back to false.
     */
    private AtomicBoolean isPropertyChanged = new AtomicBoolean();
    /**
     * Created lazily by getFieldLockService from the current view; every lock call in this class
     * goes through that getter, never through this field directly.
     */
    private DecAdjRevisionLockService decAdjRevisionLockService;

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("revisionentry");
        // The plugin itself listens to grid binds, so entryGridBindData re-applies the cell locks
        // each time the grid is bound.
        entryGrid.addDataBindListener(this);
        // Both platform page-cache switches are written during initialize, so they are in place
        // before any data is bound.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        initTips();
    }

    /**
     * Shows a hint panel configured by the caller. The tipsvisible parameter decides whether it
     * appears, and the form mode decides which panel is used: hintap1 for add-new, hintap for
     * revise. tipsvisible is unboxed in the check below, so the caller must pass it.
     */
    private void initTips() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean tipsVisible = (Boolean) formShowParameter.getCustomParam("tipsvisible");
        String fieldKey = "";
        if (this.isAddNew()) {
            this.getView().setVisible(tipsVisible, new String[]{"hintap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"hintap"});
            fieldKey = "hintap1";
        } else if (isRevise()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"hintap1"});
            this.getView().setVisible(tipsVisible, new String[]{"hintap"});
            fieldKey = "hintap";
        }
        if (tipsVisible) {
            String tipsContent = (String) formShowParameter.getCustomParam("tipscontent");
            String tipsNo = (String) formShowParameter.getCustomParam("tipsno");
            // Only for the revise panel under English, a content string made of exactly three
            // "#"-separated parts is shortened. The last character of the first part is dropped,
            // the middle part is skipped and the third part is appended; for example "abcd#x#ef"
            // becomes "abcef". If the first part has two or fewer characters, the string is left
            // whole.
            if ("hintap".equals(fieldKey) && Lang.en_US.equals(RequestContext.get().getLang()) && tipsContent != null) {
                String[] split = tipsContent.split("#");
                if (split != null && split.length == 3 && split[0].length() > 2) {
                    tipsContent = split[0].substring(0, split[0].length() - 1) + split[2];
                }
            }
            // The client receives the tip as a two-key map (no, content), set as property "v" of
            // the chosen panel.
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("no", tipsNo);
            map.put("content", tipsContent);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).setFieldProperty(fieldKey, "v", map);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Every basedata cell in the grid gets beforeF7Select. standarditem_r also gets the
        // set-value and after-F7 hooks, which bracket the lock service's beginInit/endInit around
        // an item selection.
        this.registerF7ListenerForEntry("revisionentry");
        //标准项目
        BasedataEdit standarditemR = (BasedataEdit)this.getControl("standarditem_r");
        standarditemR.addBeforeBasedataSetValueListener(this);
        standarditemR.addAfterF7SelectListener(this);
        // The toolbar listener is what routes the showallcolumns item to itemClick.
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // In revise mode the rows are built from the passed record ids before binding, so the grid
        // bind and afterBindData already see them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
        if (this.isRevise()) {
            this.initRevisedData();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        // Rows added by the newentry button are initialised later in afterDoOperation, which is
        // why the cached operate key is checked first. For any other row add, every new row takes
        // the adjustment reason of the row just before the first inserted row. Its file-version
        // match uses the effective and end dates of the row that currently has focus.
        RowDataEntity[] rowDataEntities = args.getRowDataEntities();
        DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
        int parentRowIndex = rowDataEntities[0].getRowIndex();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        String operateKey = swcPageCache.get(REVISION_OP_CACHEKEY, String.class);
        List<String> errMsg = new ArrayList<>(10);
        ShowMatchTipHelper.setShowTipFlag(this.getView(), Boolean.FALSE);
        if (!"newentry".equals(operateKey)) {
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            int focusRowIndex = proxy.getEntryState("revisionentry").getFocusRow();
            Date bsed = (Date)this.getModel().getValue("bsed_r", focusRowIndex);
            Date bsled = (Date)this.getModel().getValue("bsled_r", focusRowIndex);
            for (RowDataEntity dataEntity : rowDataEntities) {
                int rowIndex = dataEntity.getRowIndex();
                // The source row is the same for every inserted row; for example, inserting two
                // rows at index 3 copies salaryadjrsn_r from index 2 into both. Rows inserted at
                // index 0 have no row before them and get no reason.
                DynamicObject entry = parentRowIndex > 0 ? (DynamicObject)revisionEntry.get(parentRowIndex - 1) : null;
                this.getModel().setValue("salaryadjrsn_r", entry == null ? null : entry.get("salaryadjrsn_r"), rowIndex);
                this.initEntryValue(rowIndex, errMsg, bsed, bsled);
            }
        }
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("revisionentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Rows are split by whether salaryadjrsn_r is set. Rows without it get every cell in cells
        // disabled, and rows with it go to bizLock. Because this runs on every bind, locks come
        // back after any grid refresh.
        List<Integer> adjTypeIsNullRowIndexs = new ArrayList<>(10);
        List<Integer> adjTypeIsNotNullRowIndexs = new ArrayList<>(10);
        for (int rowIndex = 0 ; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);

            if (Objects.isNull(dynamicObject.getDynamicObject("salaryadjrsn_r"))) {
                adjTypeIsNullRowIndexs.add(rowIndex);
            } else {
                adjTypeIsNotNullRowIndexs.add(rowIndex);
            }
        }
        // The helper turns the index lists into the int arrays that the lock calls take.
        int[] adjTypeIsNullRowIndexArray = DecAdjRecordRevisionFormPluginHelper.getRowIndexs(adjTypeIsNullRowIndexs);
        int[] adjTypeIsNotNullRowIndexArray = DecAdjRecordRevisionFormPluginHelper.getRowIndexs(adjTypeIsNotNullRowIndexs);
        // 如果调整类型为空，则单元格全锁定
        this.initCellLock(adjTypeIsNullRowIndexArray);
        // 根据调整类型进行业务字段锁定
        this.getFieldLockService().bizLock(adjTypeIsNotNullRowIndexArray);
    }

    /**
     * 绑定数据之后, 赋初始值
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.isRevise()) {
            // 根据定调薪类型进行业务字段锁定
            int[] rowIndexes = DecAdjRecordRevisionFormPluginHelper.getRowIndexs(this.getView());
            this.getFieldLockService().bizLock(rowIndexes);
        }
        if (isAddNew()) {
            // 更改表单标题
            Map<String, Object> text = new HashMap<>();
            Map<String, Object> text1 = new HashMap<>();
            text.put("zh_CN",
                    ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin", new Object[0]));
            text.put("en_US",
                    ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin", new Object[0]));
            text.put("zh_TW",
                    ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin", new Object[0]));
            text1.put("text", text);
            this.getView().updateControlMetadata("advconap", text1);
        }
        if (isRevise()) {
            // Revise mode hides the row add, delete and move operations, so the row set stays the
            // one loaded from ids. Any other mode hides the add-new column list instead.
            this.getView().setVisible(Boolean.FALSE, new String[]{"newentry","deleteentry","moveup","movedown"});
        } else {
            this.getView().setVisible(Boolean.FALSE, addNewPageMustHiddenColumns);
        }
        // The default hidden columns are applied after the mode-specific ones, and the
        // adjustment-column rule runs last, so it decides the final visibility of those three
        // columns.
        this.getView().setVisible(Boolean.FALSE, defaultHiddenColumns);
        hiddenAdjShowColumns();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The order matters: first all default hidden columns are shown, then the adjustment
        // columns are hidden again when no row needs them, and then in add-new mode the must-hide
        // columns. Reversing these calls would leave those columns visible.
        if ("showallcolumns".equals(itemKey)) {
            this.getView().setVisible(Boolean.TRUE, defaultHiddenColumns);
            //隐藏调整项目单值字段
            this.hiddenAdjShowColumns();
            if (this.isAddNew()) {
                this.getView().setVisible(Boolean.FALSE, addNewPageMustHiddenColumns);
            }
            this.getView().updateView("revisionentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate)args.getSource();
        String operateKey = fo.getOperateKey();
        // The permission check runs before anything else. When the helper returns true, the
        // operation is cancelled with no further checks and no cached state is written.
        if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
            args.setCancel(true);
            return;
        }
        if ("newentry".equals(operateKey)) {
            // Caching the key lets afterAddRow skip its own initialisation for the row this button
            // adds.
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            swcPageCache.put(REVISION_OP_CACHEKEY, operateKey);
        }
        if (OP_SAVE.equals(operateKey)) {
            // An empty grid cancels the save with a tip; none of the history rewriting or
            // validation below runs in that case.
            DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
            if (CollectionUtils.isEmpty(revisionEntry)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写定调薪数据。", "DecAdjRecordRevisionFormPlugin_14", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            // History fields are rewritten before the validations, so the values sent to the save
            // are boid and source-version ids. This also runs again on each save re-invoked from a
            // confirm.
            this.saveHisDataToVersion();
            // The save operation receives the mode as option variable "type". In neither mode the
            // variable is not set.
            if (this.isAddNew()) {
                fo.getOption().setVariableValue("type", "addnew");
            } else if (this.isRevise()) {
                fo.getOption().setVariableValue("type", "revise");
            }
            // The over-standard check runs only when the currency check did not cancel. If the
            // currency prompt cancelled, answering Yes re-invokes the save, and the over-standard
            // check then runs on that second pass.
            if (!validateCurrency(args, fo, revisionEntry)) {
                validateIsOverStandard(args, fo, revisionEntry);
            }
        }
    }

    /**
     * Cancels the save at the first row whose currency differs from its salary standard's currency
     * and shows an OK/Cancel prompt with callback id "save". The message names the row's
     * attribution kind, or asks for a reason when the row has none. With CALLBACK_INVOKE_CURRENCY
     * present the loop is skipped, and the return value is just whether args is already cancelled.
     */
    private boolean validateCurrency(BeforeDoOperationEventArgs args, FormOperate fo,
                                     DynamicObjectCollection revisionEntry) {
        OperateOption option = fo.getOption();
        RefObject<String> refObject = new RefObject<>();
        boolean hasFlag = option.tryGetVariableValue(CALLBACK_INVOKE_CURRENCY, refObject);
        //  1. 校验币种是否与薪酬标准表币种一致
        if (!hasFlag) {
            for (DynamicObject entry : revisionEntry) {
                long currencyId = entry.getLong("currency_r.id");
                long salaryStdCurrencyId = entry.getLong("salarystd_r.currency.id");
                String attributionType = entry.getString("salaryadjrsn_r.attributiontype");
                // A standard currency id of 0 is treated as no standard currency. For example, row
                // currency 7 with standard currency 9 cancels, while any row with standard
                // currency 0 passes.
                if (salaryStdCurrencyId != 0 && currencyId != salaryStdCurrencyId) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("薪酬标准表币种与{0}币种不一致，金额将按薪酬标准表币种进行计算。",
                            "DecAdjRecordRevisionFormPlugin_15", "swc-hcdm-formplugin", new Object[0]);
                    String flag = "";
                    if (SWCObjectUtils.isEmpty(attributionType)) {
                        msg = ResManager.loadKDString("请按要求填写“定调薪类型”。", "DecAdjRecordRevisionFormPlugin_7", "swc-hcdm-formplugin",
                                new Object[0]);
                    } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                        flag = ResManager.loadKDString("调薪", "DecAdjRecordRevisionFormPlugin_6", "swc-hcdm-formplugin", new Object[0]);
                        msg = MessageFormat.format(msg, flag);
                    } else if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        flag = ResManager.loadKDString("定薪", "DecAdjRecordRevisionFormPlugin_5", "swc-hcdm-formplugin", new Object[0]);
                        msg = MessageFormat.format(msg, flag);
                    }
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("save", this));
                    return args.isCancel();
                }
            }
        }
        return args.isCancel();

    }

    /**
     * 2. 验证定调薪项目是否有超标项目
     */
    private void validateIsOverStandard(BeforeDoOperationEventArgs args, FormOperate fo,
                                        DynamicObjectCollection revisionEntry) {
        // Rows without a standard item are skipped. Each tip from CommonHcdmBizHelper goes to the
        // blocking list when the row's excess control code is CANNOT_EXCCONTROL, and to the
        // warning list otherwise. An empty tip means the row has nothing to report.
        List<String> excErrorMsgList = Lists.newArrayListWithExpectedSize(10);
        List<String> noExcErrorMsgList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject entryDy : revisionEntry) {
            String excessControl = entryDy.getString("excesscontrol");
            String overStandardType = entryDy.getString("overstandardtype_r");
            DynamicObject standardItemDyObj = entryDy.getDynamicObject("standarditem_r");
            if (standardItemDyObj == null) {
                continue;
            }
            String standardItemName = standardItemDyObj.getString("name");
            String name = entryDy.getString("personname_p");
            String number = entryDy.getString("empnumber_p");
            String excessControlTip =
                    CommonHcdmBizHelper.getExcessControlTip(excessControl, overStandardType, name, number, standardItemName);
            if (!StringUtils.isEmpty(excessControlTip)) {
                if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
                    excErrorMsgList.add(excessControlTip);
                } else {
                    noExcErrorMsgList.add(excessControlTip);
                }

            }
        }
        // Blocking tips take priority over warnings. One blocking tip is shown as a notification,
        // several open the operation-result form, and either way the save is cancelled without any
        // question about warnings.
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            args.setCancel(true);
        } else if (excErrorMsgList.size() > 1){
            String content = ResManager.loadKDString("定调薪项目已超标准。","DecAdjRecordRevisionFormPlugin_10", "swc-hcdm-formplugin",
                    new Object[0]);
            FormShowParameter parameters =
                    SWCShowFormServiceHelper.getOperationResultParameter(fo.getOperateName().getLocaleValue(), content, excErrorMsgList);
            this.getView().showForm(parameters);
            args.setCancel(true);
        } else if (noExcErrorMsgList.size() >= 1) {
            OperateOption option = fo.getOption();
            RefObject<String> refObject = new RefObject();
            boolean hasFlag = option.tryGetVariableValue("callback_invoke_overstandard", refObject);
            //如果已经选择是否继续操作，则不再提示
            if (!hasFlag) {
                args.setCancel(true);
                String title = ResManager.loadKDString("定调薪项目已超标准，是否继续？", "DecAdjRecordRevisionFormPlugin_11",
                        "swc-hcdm-formplugin", new Object[0]);
                this.getView().showConfirm(title, StringUtils.join(noExcErrorMsgList.toArray(), "\r\n"),
                        MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_NOEXCESSCONTROL));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // Deleting rows may remove the last row with the adjustment attribution, so the
                // column visibility and the cleared values are worked out again.
                hiddenAdjShowColumns();
                break;
            case "newentry":
                // The new row is taken to be the last one. It is initialised with today as
                // effective date and the platform's maximum end date, then fully locked until a
                // reason is chosen. Removing the cache key lets later row adds that are not from
                // this button be initialised by afterAddRow.
                DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
                int newEntry = revisionEntry.size()-1;
                List<String> errMsg = new ArrayList<>(10);
                Date bsed = new Date();
                Date maxBsled = SWCDateTimeUtils.getMaxBsled();
                this.initEntryValue(newEntry, errMsg, bsed, maxBsled);
                this.initCellLock(new int[]{newEntry});
                SWCPageCache swcPageCache = new SWCPageCache(this.getView());
                swcPageCache.remove(REVISION_OP_CACHEKEY);
                break;
            case OP_SAVE:
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // On success the notification and the refresh action go to the grandparent view,
                // and then this form closes itself.
                if (operationResult.isSuccess()) {
                    this.getView().getParentView().getParentView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "DecAdjRecordRevisionFormPlugin_2", "swc-hcdm-formplugin", new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    this.getView().invokeOperation("close");
                }
                else {
                    //1.不展示默认提示
                    operationResult.setShowMessage(false);
                    //2.获取错误信息
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    //3.记录
                    List<String> errorMessageList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(
                            Collectors.toList());
                    // Raw messages are logged before de-duplication, so duplicates reported by the
                    // save can still be seen in the log.
                    logger.info("DecAdjRecordRevisionFormPlugin origin errorMessageList is {}", errorMessageList);
                    logger.info("DecAdjRecordRevisionFormPlugin operationResult.getMessage() is {}", operationResult.getMessage());
                    //4.去重错误信息
                    errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
                    //5.根据结果条目进行消息展示
                    //> 1
                    if (errorMessageList.size() > 1) {
                        String title = ResManager.loadKDString("操作失败", "DecAdjRecordRevisionFormPlugin_13", "swc-hcdm-formplugin", new Object[0]);
                        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
                        LocaleString operateName = formOperate.getOperateName();
                        FormShowParameter resultParameter =
                                SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title, errorMessageList);
                        this.getView().showForm(resultParameter);
                        // 刷新父页面
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                    //= 1
                    else if (errorMessageList.size() == 1) {
                        this.getView().getParentView().showErrorNotification(errorMessageList.get(0));
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                    //else
                    else {
                        this.getView().getParentView().showErrorNotification(operationResult.getMessage());
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        IPageCache pageCache = this.getPageCache();
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            // Yes applies the cached new reason to the cached rows through setNewSalaryAdjRsn and
            // clears all three cache keys. Any other answer writes the old reason back as
            // initialisation writes and refreshes each cell. Both paths end by working out the
            // adjustment-column visibility again.
            case "CHANGE_SALARYADJRSN":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newSalaryAdjRsnStr = (String) pageCache.get("newSalaryAdjRsn");
                    String rowIndexesStr = (String) pageCache.get("rowIndexes");
                    pageCache.remove("newSalaryAdjRsn");
                    pageCache.remove("oldSalaryAdjRsn");
                    pageCache.remove("rowIndexes");
                    DynamicObject newSalaryAdjRsnDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newSalaryAdjRsnStr);
                    List<Integer> rowIndexesList = (List<Integer>) SerializationUtils.deSerializeFromBase64(
                            rowIndexesStr);
                    int[] rowIndexes = rowIndexesList.stream().mapToInt(Integer::intValue).toArray();
                    this.setNewSalaryAdjRsn(rowIndexes, newSalaryAdjRsnDy);
                } else {
                    String oldDyStr = (String) pageCache.get("oldSalaryAdjRsn");
                    String rowIndexesStr = (String) pageCache.get("rowIndexes");
                    // With no cached old reason nothing is restored, and the method returns before
                    // the column visibility is worked out again; the cache keys stay in place.
                    if (Strings.isNullOrEmpty(oldDyStr)) {
                        return;
                    }
                    DynamicObject oldDy =
                            (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
                    List<Integer> rowIndexesList = (List<Integer>) SerializationUtils.deSerializeFromBase64(
                            rowIndexesStr);
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    model.beginInit();
                    for (Integer rowIndex : rowIndexesList) {
                        this.getModel().setValue("salaryadjrsn_r", oldDy, rowIndex.intValue());
                        this.getView().updateView("salaryadjrsn_r", rowIndex.intValue());
                    }
                    model.endInit();
                    pageCache.remove("newSalaryAdjRsn");
                    pageCache.remove("oldSalaryAdjRsn");
                    pageCache.remove("rowIndexes");
                }
                hiddenAdjShowColumns();
                break;
            case "save":
                // Yes sets each row that has a salary standard to that standard's currency, then
                // re-invokes the save with the currency flag so validateCurrency lets it pass.
                // Cancel leaves the save abandoned, with the currencies unchanged.
                if (MessageBoxResult.Yes.equals(result)) {
                    //继续保存
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(CALLBACK_INVOKE_CURRENCY, Boolean.TRUE.toString());
                    // 设置币种
                    this.setCurrency();
                    this.getView().invokeOperation(OP_SAVE, option);
                }
                break;
            case CALLBACKID_NOEXCESSCONTROL:
                // Both flags are set because the re-invoked save starts the check chain again from
                // the currency check, which would otherwise prompt a second time.
                if (MessageBoxResult.Yes.equals(result)) {
                    //继续保存
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CALLBACK_INVOKE_OVERSTANDARD, Boolean.TRUE.toString());
                    operateOption.setVariableValue(CALLBACK_INVOKE_CURRENCY, Boolean.TRUE.toString());
                    this.getView().invokeOperation(OP_SAVE, operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 2. 监听字段值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first entry of the change set is handled, even when a single change touches
        // several rows.
        int rowIndex = changeSet[0].getRowIndex();
        int[] rowIndexes = {rowIndex};
        if ("salaryadjrsn_r".equals(propertyName)) {
            // When DecAdjRecordRevisionHelper reports a problem across the whole entry, the old
            // value is written back as an initialisation write and the cell refreshed. Otherwise
            // the attribution-change prompt takes over.
            if (isPropertyChanged.compareAndSet(false, true)) {
                IDataModel model = getModel();
                DynamicObjectCollection itemEntry = model.getEntryEntity("revisionentry");
                String msg = DecAdjRecordRevisionHelper.validateAttributionType(itemEntry);
                if (!StringUtils.isEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                    model.beginInit();
                    model.setValue("salaryadjrsn_r", changeSet[0].getOldValue(), rowIndex);
                    model.endInit();
                    this.getView().updateView("salaryadjrsn_r", rowIndex);
                } else {
                    this.showChangeSalaryAdjRsnConfirm(args);
                }
            }
            // Reason changes never reach the amount recalculation below.
            return;
        }
        // 如果是定薪
        if (AdjAttributionType.DECATTRTYPE.getCode()
                .equals(DecAdjRecordRevisionFormPluginHelper.getAttributionType(rowIndexes[0], this.getModel()))) {
            this.calDataAfterDecChange(propertyName, rowIndexes);
        } else {
            // 如果是调薪
            this.calDataAfterAdjChange(propertyName, rowIndexes);
        }
        if ("bsed_r".equals(propertyName)) {

        } else if ("bsled_r".equals(propertyName)) {

        }
        if ("salarystd_r".equals(propertyName)) {

        }
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        // Values set into grade_r, rank_r or standarditem_r through this event are handed,
        // together with the event, to helper methods that may add filters to it.
        if ("grade_r".equals(propertyName) || "rank_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.addFilterWhenCopyAndPasteGradeAndRank(beforeSetItemValueEventArgs);
        }
        if ("standarditem_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.addFilterWhenCopyAndPasteStandardItem(beforeSetItemValueEventArgs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 标准项目
        if ("standarditem_r".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.showStandardItemF7Select(evt, this.getView(), this.isRevise());
            return;
        } else if ("grade_r".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEntryGrade(evt, this.getView());
            return;
        } else if ("rank_r".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEntryRank(evt, this.getView());
            return;
        } else if ("org_p".equals(fieldKey)) {
            //所属组织
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectOrg(evt);
            return;
        } else if ("empgroup_p".equals(fieldKey)) {
            //所属群组
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEmpGroup(evt);
            return;
        }

        // 按薪酬标准表的对照属性过滤F7可选范围
        int   rowIndex           = evt.getRow();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("revisionentry", rowIndex);
        long  salaryStdId        = rowEntity.getLong("salarystd_r.id");
        if (salaryStdId != 0) {
            DynamicObjectCollection entryEntity      = this.getModel()
                    .getEntryEntity("revisionentry");
            Map<Long, List<ContrastPropResult>> contrastPropMap = this.getContrastPropResult(
                    entryEntity);
            List<ContrastPropResult> contrastPropResults = contrastPropMap.get(salaryStdId);

            // 对照属性id -> <字段标识, 标志位>
            Map<Long, Pair<String, Boolean>> fieldContrastMap = DecAdjRecordRevisionHelper.getFieldContrastMap();

            if (!CollectionUtils.isEmpty(contrastPropResults)) {
                // Keyed by property config id; when two results share an id, the later one is
                // kept.
                Map<Long, ContrastPropResult> contrastProMap = contrastPropResults.stream()
                        //作为属性的字段by标准项目预置属性
                        .collect(Collectors.toMap(
                                con -> con.getPropConfigEntity()
                                        .getId(), con -> con, (o1, o2) -> o2));

                for (Map.Entry<Long, Pair<String, Boolean>> entry : fieldContrastMap.entrySet()) {
                    // A filter applies only when a mapping names this field and its flag is false.
                    // The list then offers just the ids in the property's value list, replacing
                    // any filter already on the list parameter.
                    if (entry.getValue()
                            .getKey()
                            .equals(fieldKey) && !entry.getValue()
                            .getValue()) {
                        //标准项目预置属性字段id，即作为属性的字段id
                        Long contrastPropId = entry.getKey();
                        ContrastPropResult contrastPropResult = contrastProMap.get(contrastPropId);
                        if (contrastPropResult != null) {
                            List<Long> propValueList = contrastPropResult.getPropValueList();
                            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                            QFilter depFilter = new QFilter("id", "in", propValueList);
                            listShowParameter.getListFilterParameter()
                                    .setFilter(depFilter);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // The helper is told to refresh the record query view, with flag false, as the form
        // closes.
        DecAdjRecordRevisionFormPluginHelper.refreshRecordQueryView(this.getView(), false);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The helper is asked to release the mutex tied to this view when the page is released.
        DecAdjRecordRevisionFormPluginHelper.releaseMutex(this.getView());
    }

    /**
     * 修改定调薪类型的二次确认弹框
     */
    private void showChangeSalaryAdjRsnConfirm(PropertyChangedArgs args) {
        // Only the first changed row is considered, matching propertyChanged.
        int[] rowIndexes = {args.getChangeSet()[0].getRowIndex()};
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        // 定调薪类型的归属类型未发生变化，则不处理
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getString("attributiontype").equals(newDy.getString("attributiontype"))) {
            return;
        }
        // A setnewvalue page-cache value, when present, skips the prompt and is removed here; no
        // code in this class writes it.
        String setNewValue = this.getPageCache().get("setnewvalue");
        // A prompt needs an existing old reason; a first choice (old value null) is applied at
        // once. The old value, the new value and the row list are serialised to Base64 in the page
        // cache, because confirmCallBack reads them back once the user answers.
        if (Objects.nonNull(oldDy) && Strings.isNullOrEmpty(setNewValue)) {
            String msg = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。",
                    "DecAdjRecordRevisionFormPlugin_1", "swc-hcdm-formplugin", new Object[0]);
            String detailMsg = null;
            // The detail line depends on the old reason's attribution: fixed-salary data when it
            // was DECATTRTYPE, adjustment data for any other value.
            if (AdjAttributionType.DECATTRTYPE.getCode()
                    .equals(oldDy.getString("attributiontype"))) {
                detailMsg = ResManager.loadKDString("修正信息：列表中所选择的定薪数据。", "DecAdjRecordRevisionFormPlugin_0", "swc-hcdm-formplugin", new Object[0]);
            } else {
                detailMsg = ResManager.loadKDString("修正信息：列表中所选择的调薪数据。", "DecAdjRecordRevisionFormPlugin_12", "swc-hcdm-formplugin",
                        new Object[0]);
            }
            // 先移除页面缓存
            this.getPageCache().remove("oldSalaryAdjRsn");
            this.getPageCache()
                    .remove("newSalaryAdjRsn");
            this.getPageCache()
                    .remove("rowIndexes");
            // 放入页面缓存
            this.getPageCache()
                    .put("oldSalaryAdjRsn",
                            SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache()
                    .put("newSalaryAdjRsn",
                            SerializationUtils.serializeToBase64(newDy));
            this.getPageCache()
                    .put("rowIndexes",
                            SerializationUtils.serializeToBase64(
                                    Arrays.stream(rowIndexes)
                                    .boxed()
                                    .collect(Collectors.toList())));
            this.getView()
                    .showConfirm(msg, detailMsg, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("CHANGE_SALARYADJRSN", this));
        } else {
            this.getPageCache().remove("setnewvalue");
            this.setNewSalaryAdjRsn(rowIndexes, newDy);
            this.hiddenAdjShowColumns();
        }
    }

    /**
     * 设置定调薪类型
     */
    private void setNewSalaryAdjRsn(int[] rowIndexes, DynamicObject newSalaryAdjRsnDy) {
        // 清空关联值
        this.changeEntryDataAfterTypeChange(rowIndexes);
        // 根据定调薪类型设置单元格锁定
        if (ObjectUtils.isEmpty(newSalaryAdjRsnDy)) {
            this.initCellLock(rowIndexes);
        } else {
            this.getFieldLockService().bizLock(rowIndexes);
        }
        // 设置计算方式
        this.setCalcTypeWhenAdjRsnChange(rowIndexes);
    }

    /**
     * 修订录入，数据初始化
     */
    private void initRevisedData() {
        // 加载数据
        this.initData();
        // 薪酬区间
        this.initAmountStdRangeDisplay();
        // 调整幅度、调整金额
        this.initRevisedDataForAdjType();
        // 初始化薪酬四层面板值
        this.initLogicPanelValue();
        // 处理人员编号、姓名
        this.initPersonNameAndNumber();
        // 初始化标准表币种
        this.initStdCurrency();
    }

    /**
     * 处理币种可用状态
     *
     */
    private void initStdCurrency() {
        // The helper sets the standard currency state for the rows of the view.
        DecAdjRecordRevisionFormPluginHelper.initStdCurrency(this.getView());
    }

    /**
     * 处理人员编号、姓名
     */
    private void initPersonNameAndNumber() {
        DecAdjRecordRevisionFormPluginHelper.setPersonNameAndNumber(this.getView());
    }

    /**
     * 取工资标准匹配到的结果，处理金额薪酬区间
     */
    private void initAmountStdRangeDisplay() {
        // Applies to every row index the helper reports for the view.
        int[] rowIndexes = DecAdjRecordRevisionFormPluginHelper.getRowIndexs(this.getView());
        DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
    }

    /**
     * 设置四层面板
     */
    private void initLogicPanelValue() {
        DecAdjRecordRevisionFormPluginHelper.setLogicPanelValues(this.getView());
    }

    private void initRevisedDataForAdjType() {
        // The form's mode is passed so that the helper can fill each row's previous adjustment
        // information accordingly.
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        int[] rowIndexes = DecAdjRecordRevisionFormPluginHelper.getRowIndexs(this.getView());
        DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
    }

    /**
     * 加载原始数据到分录
     */
    private void initData() {
        // Builds one entry row per id, in the order given. Each row keeps the record id as its own
        // id, and seq is 1-based. With no ids parameter the grid stays empty.
        List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("ids");
        if (Objects.nonNull(ids)) {
            Map<Long, Map<String, DynamicObject>> result = DecAdjRecordRevisionHelper.getRevisionDyByIds(ids.toArray());
            for (int i = 0; i < ids.size(); i++) {
                Long id = ids.get(i);
                Map<String, DynamicObject> dyMap = result.get(id);
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("revisionentry");
                DynamicObjectType dynamicObjectType = dynamicObjects.getDynamicObjectType();
                DynamicObject dynamicObject = (DynamicObject)dynamicObjectType.createInstance();
                dynamicObject.set("id", id);
                // 设置序号
                dynamicObject.set("seq", i + 1);
                // For each id, the helper returns the record object and the related person object,
                // keyed by their entity names.
                DynamicObject recordDy = dyMap.get("hcdm_salaryadjrecord");
                DynamicObject personDy = dyMap.get("hcdm_decadjrelperson");
                // Fields are copied by suffix. A key ending in _p takes the helper-mapped property
                // of the person object, and a key ending in _r takes it from the record object.
                // Keys with neither suffix, or whose mapped property does not exist, are left
                // unset.
                Map<String, IDataEntityProperty> fields = ((EntryType)dynamicObjectType).getFields();
                for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                    String key = entry.getKey();
                    if (key.endsWith("_p")) {
                        String keyOfPersonDy = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(key, "_p");
                        DynamicProperty property = personDy.getDynamicObjectType().getProperty(keyOfPersonDy);
                        if (Objects.nonNull(property)) {
                            if (property instanceof MulBasedataProp) {
                                setMulBaseData(dynamicObject, personDy, key, keyOfPersonDy);
                            } else {
                                dynamicObject.set(key, personDy.get(keyOfPersonDy));
                            }
                        }
                    }
                    if (key.endsWith("_r")) {
                        String keyOfRecordDy = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(key, "_r");
                        DynamicProperty property = recordDy.getDynamicObjectType().getProperty(keyOfRecordDy);
                        if (Objects.nonNull(property)) {
                            if (property instanceof MulBasedataProp) {
                                setMulBaseData(dynamicObject, recordDy, key, keyOfRecordDy);
                            } else {
                                dynamicObject.set(key, recordDy.get(keyOfRecordDy));
                            }
                        }
                    }
                }
                // The full source objects stay on the row as thisrecord and thisperson, and every
                // loaded row is marked needpush_r YES.
                dynamicObject.set("thisrecord", recordDy);
                dynamicObject.set("thisperson", personDy);
                dynamicObject.set("needpush_r", YesOrNoEnum.YES.getCode());
                dynamicObjects.add(dynamicObject);
            }
        }
    }

    /**
     * Copies only each element's fbasedataid into new elements of the same type, so the row gets
     * its own collection rather than the source's. An empty source leaves the target field
     * untouched.
     */
    private static void setMulBaseData(DynamicObject dynamicObject, DynamicObject originDy, String key,
        String keyOfOriginDy) {
        DynamicObjectCollection oldMulBaseDataCol = originDy.getDynamicObjectCollection(keyOfOriginDy);
        if (!CollectionUtils.isEmpty(oldMulBaseDataCol)) {
            DynamicObjectCollection newMulBaseDataCol = new DynamicObjectCollection();
            for (DynamicObject oldObject : oldMulBaseDataCol) {
                DynamicObject tempDy = new DynamicObject(oldObject.getDynamicObjectType());
                tempDy.set("fbasedataid",
                    oldObject.getDynamicObject("fbasedataid"));
                newMulBaseDataCol.add(tempDy);
            }

            dynamicObject.set(key, newMulBaseDataCol);
        }
    }

    /**
     * 获取标准项目的预置输入字段信息(作为属性的字段-作为范围约束)
     * 已经匹配上标准表的字段
     *
     * @param entryEntity 定调薪单据体数据
     * @return 标准表id -> 对照属性结果
     */
    private Map<Long, List<ContrastPropResult>> getContrastPropResult(DynamicObjectCollection entryEntity) {
        // Rows without a standard contribute id 0, and a standard used by several rows appears
        // once per row; the list is passed as-is to the service obtained from DomainFactory.
        List<Long> stdTableIdList = entryEntity.stream()
                .map(dy -> dy.getLong("salarystd_r.id"))
                .collect(Collectors.toList());
        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return salaryStdApplicationService.getContrastProp(stdTableIdList);
    }


    private Map<String, DynamicObject> getFieldMapDysMapByType(DynamicObjectCollection entryEntity) {
        List<String> typeList = entryEntity.stream().map(dy -> dy.getString("salaryadjrsn_r.attributiontype")).collect(Collectors.toList());
        return DecAdjRecordRevisionHelper.getFieldMapByType(typeList);
    }

    private Map<String, DynamicObject> getReviseFieldDysMapBySource() {
        return DecAdjRecordRevisionHelper.getReviseFieldMapByDataSource();
    }

    private boolean isRevise() {
        // Both mode checks read the caller's "type" parameter. A form opened with neither value is
        // in neither mode, and the mode-gated steps are then skipped.
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        return "revise".equals(type);
    }

    private boolean isAddNew() {
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        return "addnew".equals(type);
    }

    /**
     * 修改定调薪类型后，清空关联值
     */
    private void changeEntryDataAfterTypeChange(int[] rowIndexes) {
        //新增或修订时清空关联值
        if (isAddNew() || isRevise()) {
            // Clears the standard item and every calculation and amount field tied to it, so no
            // value computed under the previous reason remains. In neither mode nothing is
            // cleared.
            for (int rowIndex : rowIndexes) {
                //清空标准项目及其关联字段
                this.getModel()
                        .setValue("standarditem_r", null, rowIndex);
                this.getModel()
                        .setValue("frequency_r", null, rowIndex);
                this.getModel()
                        .setValue("grade_r", null, rowIndex);
                this.getModel()
                        .setValue("rank_r", null, rowIndex);
                this.getModel()
                        .setValue("amountstdrange_r", null, rowIndex);
                this.getModel()
                        .setValue("amountstdrangedisplay", null, rowIndex);
                this.getModel()
                        .setValue("calctype_r", null, rowIndex);
                this.getModel()
                        .setValue("currency_r", null, rowIndex);
                this.getModel()
                        .setValue("suggestminrange_r", null, rowIndex);
                this.getModel()
                        .setValue("suggestmaxrange_r", null, rowIndex);
                this.getModel()
                        .setValue("suggestminamount_r", null, rowIndex);
                this.getModel()
                        .setValue("suggestmaxamount_r", null, rowIndex);
                this.getModel()
                        .setValue("actualrange_r", null, rowIndex);
                this.getModel()
                        .setValue("actualamount_r", null, rowIndex);
                this.getModel()
                        .setValue("amount_r", null, rowIndex);
                this.getModel()
                        .setValue("overstandardtype_r", null, rowIndex);
                this.getModel()
                        .setValue("issend_r", null, rowIndex);
                this.getModel()
                        .setValue("salarypercent_r", null, rowIndex);
                this.getModel()
                        .setValue("salaryseeprate_r", null, rowIndex);
                this.getModel()
                        .setValue("reason_r", null, rowIndex);
            }
        }
    }

    /**
     * 当调整类型改变后，设置调整记录的计算方式
     */
    private void setCalcTypeWhenAdjRsnChange(int[] rowIndexes) {
        // The helper sets the calculation type from each row's new reason.
        DecAdjRecordRevisionFormPluginHelper.setCalcTypeWhenAdjRsnChange(rowIndexes, this.getView(),
            this.getModel());
    }

    /**
     * 调薪后计算，金额、调幅
     */
    private void calDataAfterAdjChange(String propertyName, int[] rowIndexes) {
        DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
        IDataModel model = this.getModel();
        // Changing the standard item clears related fields, re-matches the salary standard with
        // CHANGEITEM and rebuilds the row. Clearing the item stops right after the clear.
        if ("standarditem_r".equals(propertyName)) {
            // 先清除有联动关系的字段
            DecAdjRecordRevisionFormPluginHelper.clearItemRelateInfo(rowIndexes, this.getModel());
            if (Objects.isNull(billEntryRow.getDynamicObject("standarditem_r"))) {
                return;
            }
            // 调用预置属性、员工取值规则
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult
                = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel(),
                MatchOperate.CHANGEITEM);
            logger.info("calDataAfterAdjChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));

            // 匹配失败字段清空
            DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationField(rowIndexes, this.getView(),
                    this.getModel(), matchStdResult, MatchOperate.CHANGEITEM);

            if (isRevise()) {
                // 修订录入，更新数据来源
                DecAdjRecordRevisionFormPluginHelper.updateDataSource(rowIndexes, getModel());
            }
            // A row without a calculation type defaults to GRADE_RANK, which then drives the
            // grade/rank amount fill further down.
            String calType = billEntryRow.getString("calctype_r");
            if (StringUtils.isEmpty(calType)) {
                // 默认按等级计算
                calType = CalcType.GRADE_RANK.getCode();
                DecAdjRecordRevisionFormPluginHelper.modelSetValueIfExist(getModel(), "calctype_r",
                        calType, rowIndexes[0]);
            }
            // 设置原薪酬
            String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
            DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
            // 初始化薪酬项目相关字段
            DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(),
                matchStdResult);
            DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            //调薪添加标准表级别排序
            DecAdjRecordRevisionFormPluginHelper.setAdjStdGradeRankInfo(rowIndexes, this.getModel(),matchStdResult);

            // Only GRADE_RANK rows look up amounts from the matched standard's grades and ranks;
            // other types keep the amounts entered by the user.
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult);
            }
            // 设置 预置属性、 员工取值
            DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
            // 币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                this.getModel());
            // 设置字段锁定
            this.getFieldLockService().bizLock(rowIndexes);
            this.getView().updateView("revisionentry", rowIndexes[0]);
        }
        //建议范围最低
        if ("suggestminrange_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange", rowIndexes,getModel());
        }
        //建议范围最高
        if ("suggestmaxrange_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange", rowIndexes,getModel());
        }
        //建议金额最低
        if ("suggestminamount_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount", rowIndexes,getModel());
        }
        //建议金额最高
        if ("suggestmaxamount_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount", rowIndexes,getModel());
        }
        //实际金额
        if ("actualamount_r".equals(propertyName)) {
            // setChangeFlagToTrue acts as a per-row, per-field latch in the model context: the
            // recalculation runs only when the latch for this row and field was still open.
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "actualamount_r");
            if (firstChange) {
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithActualAmount", rowIndexes,getModel());
            }
        }
        //实际范围
        if ("actualrange_r".equals(propertyName)) {
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "actualrange_r");
            if (firstChange) {
                // With a previous salary, the actual range drives the recalculation. Without one,
                // a RATIO row copies amount_r into actualamount_r, and rows of other types change
                // nothing.
                BigDecimal preSalary = DecAdjRecordRevisionFormPluginHelper.getPreSalary(billEntryRow);
                if (preSalary != null) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithActualRange", rowIndexes,
                            getModel());
                } else  {
                    //计算方式为等比例时，实际调整金额默认等于调薪金额
                    String calcType = billEntryRow.getString("calctype_r");
                    if (CalcType.RATIO.getCode().equals(calcType)) {
                        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
                        DecAdjRecordRevisionFormPluginHelper.modelSetValueIfExist(getModel(), "actualamount_r", amount, rowIndexes[0]);
                    }
                }
            }
        }
        //调薪金额
        if ("amount_r".equals(propertyName)) {
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "amount_r");
            if (firstChange) {
                //判断类型
                String calType = billEntryRow.getString("calctype_r");
                // The GRADE_RANK path sets the amount first, then the suggested values, then the
                // actual values, and returns early, so the non-grade steps below never run for it.
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, getModel());
                    DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
                    boolean actualChangeHasChanged = getChangeFlag(rowIndexes,"actualrange_r");
                    boolean actualAmountHasChanged = getChangeFlag(rowIndexes,"actualamount_r");
                    // The actual values are recomputed from the amount only while at least one of
                    // their two latches is open, and both are then closed. For example, after the
                    // first amount edit both are set, so a later amount edit leaves the actual
                    // range and amount as they are.
                    if (!actualChangeHasChanged || !actualAmountHasChanged) {
                        //调薪金额只能影响实际调薪金额，实际调整幅度
                        setChangeFlagToTrue(rowIndexes,"actualrange_r");
                        setChangeFlagToTrue(rowIndexes,"actualamount_r");
                        DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes,getModel());
                    }
                    DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes,this.getView(),this.getModel());
                    //刷新金额控制,调薪金额显示
                    DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, getView(),
                            Lists.newArrayList("amount_r"));
                    return;
                }
                //设置建议值
                DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                boolean actualChangeHasChanged = getChangeFlag(rowIndexes,"actualrange_r");
                boolean actualAmountHasChanged = getChangeFlag(rowIndexes,"actualamount_r");
                if (!actualChangeHasChanged || !actualAmountHasChanged) {
                    setChangeFlagToTrue(rowIndexes,"actualrange_r");
                    setChangeFlagToTrue(rowIndexes,"actualamount_r");
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes,getModel());
                }
                //金额联动赋值实际调薪金额，实际调整幅度
                DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, getModel());
                // 刷新超标类型
                DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes,this.getView(),this.getModel());
            }
        }
        //计算方式
        if ("calctype_r".equals(propertyName)) {
            // Leaving GRADE_RANK recalculates through the currency-change helper, and entering it
            // re-matches the standard and reruns the grade/rank fill. Either way the currency
            // sign, the amount cell formats and the locks are refreshed.
            String calType = billEntryRow.getString("calctype_r");
            if (!CalcType.GRADE_RANK.getCode()
                    .equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(),
                        this.getModel());
            }

            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult
                        = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel(), MatchOperate.CHANGEITEM);
                logger.info("revision adj entry calctype change match std result={}", JSON.toJSONString(matchStdResult));
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, getModel(), matchStdResult);
                setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult);
            }
            // 币种和币种符号
            DecAdjRecordRevisionFormPluginHelper.setCurrencySign(rowIndexes, this.getView(), "currency_r");
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList(
                    "suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));
            // 设置字段锁定
            this.getFieldLockService().bizLock(rowIndexes);
        }
        //币种
        if ("currency_r".equals(propertyName)) {
            // 币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                this.getModel());

            String calType = billEntryRow.getString("calctype_r");
            if (!CalcType.GRADE_RANK.getCode()
                    .equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(),
                        this.getModel());
            }
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                // For GRADE_RANK rows, the final amount, the adjustment and suggested values, the
                // actual values, the over-standard type and the range display are recomputed in
                // that order, each step reading the one before.
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, model);

                // 设置调整金额和建议值调整金额
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, model);

                // 根据调整金额算实际调整金额
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes,getModel());
                DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
            }

            // 币种和币种符号
            DecAdjRecordRevisionFormPluginHelper.setCurrencySign(rowIndexes, this.getView(), "currency_r");
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList(
                    "suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));
            // 设置字段锁定
            this.getFieldLockService().bizLock(rowIndexes);
        }
        //职级
        if ("grade_r".equals(propertyName)) {
            // Grade edits matter only for GRADE_RANK rows. The item's rank-use flags are read
            // before the grade latch is set. When checkItemUseRank reports rank as not user-set,
            // the amount is looked up from the standard using the grade.
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                Map<Long, Map<Long, Boolean>> itemUseRankFlag
                        = DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
                boolean firstChange = setChangeFlagToTrue(rowIndexes, "grade_r");
                if (firstChange) {
                    DecAdjRecordRevisionFormPluginHelper.calcDataWhenGradeChange(rowIndexes, getModel());
                    //判断职等是否启用，如果不启用并且没有手动填充，那么要去找等级的默认职等
                    Map<Integer, Boolean> itemUseRankMap
                        = DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(),
                        itemUseRankFlag);
                    Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                    if (!rankIsUserSetFlag) {
                        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                            = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
                        logger.info("revision adj entry grade change salary amount query result={}",
                            JSON.toJSONString(
                                salaryStdAmountQueryResult));
                        DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes,
                                this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
                        DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                    }
                }
            }
        }
        //职等
        if ("rank_r".equals(propertyName)) {
            // A rank edit passes true for this row to calcAmountByGradeOrRank, then recalculates
            // the final amount; it is latched per row like grade.
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                boolean firstChange = setChangeFlagToTrue(rowIndexes, "rank_r");
                if (firstChange) {
                    Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                    itemUseRankMap.put(rowIndexes[0], true);
                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                        = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("revision adj entry rank change salary amount query result={}",
                        JSON.toJSONString(
                            salaryStdAmountQueryResult));
                    DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                        itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                }
            }
        }
        //生效日期
        if ("bsed_r".equals(propertyName)) {
            // 设置原薪酬
            String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
            DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
            // 检查生效日期
            this.checkAndResetFileVersionInBsed(rowIndexes);
            if (Objects.nonNull(billEntryRow.getDate("bsed_r"))
                    && Objects.nonNull(billEntryRow.getDynamicObject("standarditem_r"))) {
                // 调用预置属性、员工取值规则
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult
                    = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel(),
                    MatchOperate.CHANGEBSED);
                logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
                // Lock-service init brackets the clearing helper. endInit(true) is called when the
                // item was cleared and the method returns; endInit(false) is called before the row
                // is refilled.
                this.getFieldLockService().beginInit();
                DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationField(rowIndexes, this.getView(),
                        this.getModel(), matchStdResult, MatchOperate.CHANGEBSED);
                // 如果标准项目已被清空，不再向下执行
                if (Objects.isNull(this.getModel().getValue("standarditem_r", rowIndexes[0]))) {
                    this.getFieldLockService().endInit(true, rowIndexes);
                    return;
                }
                this.getFieldLockService().endInit(false, rowIndexes);
                DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(),
                    matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
                //调薪添加标准表级别排序
                DecAdjRecordRevisionFormPluginHelper.setAdjStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
                // 刷新金额说明、调薪范围
                DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
                if (CalcType.GRADE_RANK.getCode().equals(billEntryRow.getString("calctype_r"))) {
                    this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult);
                }
                // 设置 预置属性、 员工取值
                DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
                // 币种
                DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                        this.getModel());
            }
            // Suggested values follow the calculation type: AMOUNT rows recompute from the
            // suggested amount, RATIO rows from the suggested range, and GRADE_RANK rows from the
            // grade fill.
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
            } else {
                DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                if (CalcType.AMOUNT.getCode().equals(calType)) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount",
                            rowIndexes,getModel());
                }
                if (CalcType.RATIO.getCode().equals(calType)) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange",
                            rowIndexes,getModel());
                }
            }
            boolean actualChangeHasChanged = getChangeFlag(rowIndexes,"actualrange_r");
            boolean actualAmountHasChanged = getChangeFlag(rowIndexes,"actualamount_r");
            if (!actualChangeHasChanged || !actualAmountHasChanged) {
                setChangeFlagToTrue(rowIndexes,"actualrange_r");
                setChangeFlagToTrue(rowIndexes,"actualamount_r");
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes,getModel());
            }
            DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
            // 设置字段锁定
            this.getFieldLockService().bizLock(rowIndexes);
        }

        // Picking another file version copies that version's details into the row's _p fields.
        if ("salaryadjfilevid_r".equals(propertyName)) {
            this.adjFileVersionChange(rowIndexes);
        }
    }

    /**
     * 修订界面，定薪类型的数据变化后计算
     */
    private void calDataAfterDecChange(String propertyName, int[] rowIndexes) {
        //修改了标准项目
        if ("standarditem_r".equals(propertyName)) {
            // 先清除有联动关系的字段
            DecAdjRecordRevisionFormPluginHelper.clearItemRelateInfo(rowIndexes, this.getModel());
            // Fixed-salary rows follow the adjustment flow for a new item, but they also reset the
            // business id and push flag, and they set grade/rank information directly, with no
            // branch on calculation type.
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
            if (Objects.isNull(billEntryRow.getDynamicObject("standarditem_r"))) {
                return;
            }
            // 重置业务id及推送标识
            DecAdjRecordRevisionFormPluginHelper.resetBizIdAndNeedPushInfo(rowIndexes, this.getModel());
            // 修订录入，按数据源更新支持的字段
            if (isRevise()) {
                DecAdjRecordRevisionFormPluginHelper.updateDataSource(rowIndexes, getModel());
            }
            // 调用预置属性、员工取值规则
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult
                = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel(),
                MatchOperate.CHANGEITEM);
            logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
            // 匹配失败字段清空
            DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationField(rowIndexes, this.getView(),
                    this.getModel(), matchStdResult, MatchOperate.CHANGEITEM);
            DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(),
                matchStdResult);

            DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);

            // 刷新金额说明、调薪范围
            DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
            // 设置薪酬标准匹配到的职等是否可用参考标准
            DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(),
                    matchStdResult);
            // 设置 预置属性、 员工取值
            DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
            // 币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                this.getModel());
            // 设置字段锁定
            this.getFieldLockService().bizLock(rowIndexes);
            this.getView().updateView("revisionentry", rowIndexes[0]);
        }
        //调整金额
        if ("amount_r".equals(propertyName)) {
            // A fixed-salary amount edit runs only on the first change per row. It sets the
            // logical amount and suggested values, then the over-standard type and the cell
            // format.
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "amount_r");
            if (firstChange) {
                DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, getModel());
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, getModel());
                // 确定调幅达标
                DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, getView(), Lists.newArrayList("amount_r"));
            }
        }
        // 职级
        if ("grade_r".equals(propertyName)) {
            // The rank-use flags are read before the grade latch is set, as on the adjustment
            // path; the amount is looked up by grade only when rank is not user-set.
            Map<Long, Map<Long, Boolean>> itemUseRankFlag
                = DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "grade_r");
            if (firstChange) {
                DecAdjRecordRevisionFormPluginHelper.calcDataWhenGradeChange(rowIndexes, getModel());
                // 判断职等是否启用，如果不启用并且没有手动填充，那么要去找等级的默认职等
                Map<Integer, Boolean> itemUseRankMap
                    = DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(),
                    itemUseRankFlag);
                Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                if (!rankIsUserSetFlag) {
                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                        = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("revision dec entry grade change salary amount query result={}",
                        JSON.toJSONString(
                            salaryStdAmountQueryResult));
                    DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                        itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                }
            }
        }
        //职等
        if ("rank_r".equals(propertyName)) {
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "rank_r");
            if (firstChange) {
                Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                itemUseRankMap.put(rowIndexes[0], true);
                List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                    = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
                logger.info("revision dec entry rank change salary amount query result={}",
                    JSON.toJSONString(
                        salaryStdAmountQueryResult));
                DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                    salaryStdAmountQueryResult);
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
            }
        }
        if ("bsed_r".equals(propertyName)) {
            // 生效日期
            boolean firstChange = setChangeFlagToTrue(rowIndexes, "bsed_r");
            if (firstChange) {
                // 检查生效日期
                checkAndResetFileVersionInBsed(rowIndexes);
                DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
                if (Objects.isNull(billEntryRow.getDate("bsed_r"))
                    || Objects.isNull(billEntryRow.getDynamicObject("standarditem_r"))) {
                    return;
                }
                // 调用预置属性、员工取值规则
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult
                    = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel(),
                    MatchOperate.CHANGEITEM);
                logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
                getFieldLockService().beginInit();
                DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationField(rowIndexes, this.getView(),
                        this.getModel(), matchStdResult, MatchOperate.CHANGEBSED);
                // 如果标准项目已被清空，不再向下执行
                if (Objects.isNull(this.getModel().getValue("standarditem_r", rowIndexes[0]))) {
                    this.getFieldLockService().endInit(true, rowIndexes);
                    return;
                }
                this.getFieldLockService().endInit(false, rowIndexes);
                DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getModel(),
                    matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);

                // After the re-match, the amount is always looked up again here; it is not gated
                // on whether rank was set by the user.
                Map<Long, Map<Long, Boolean>> itemUseRankFlag
                    = DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());

                // 判断职等是否启用，如果不启用并且没有手动填充，那么要去找等级的默认职等
                Map<Integer, Boolean> itemUseRankMap
                    = DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(),
                    itemUseRankFlag);

                List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                    = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
                logger.info("revision dec entry grade change salary amount query result={}",
                    JSON.toJSONString(
                        salaryStdAmountQueryResult));
                DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                    salaryStdAmountQueryResult);
                // 刷新金额说明、调薪范围
                DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
                //计算调整金额
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                //设置是否匹配标准表级别信息
                DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(),
                        matchStdResult);
                // 设置 预置属性、 员工取值
                DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
                // 币种
                DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                        this.getModel());
                // 设置字段锁定
                this.getFieldLockService().bizLock(rowIndexes);
            }
        }
        // A fixed-salary currency change fills the standard currency when missing, recalculates
        // through the fixed-salary currency helper and reformats amount_r only.
        if ("currency_r".equals(propertyName)) {
            // 币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(),
                this.getModel());
            // 币种变化后重新计算
            DecAdjRecordRevisionFormPluginHelper.calDataWhenDecCurrencyChange(rowIndexes, this.getView(),
                this.getModel());
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(),
                    Lists.newArrayList("amount_r"));
        }
        if ("salaryadjfilevid_r".equals(propertyName)) {
            this.adjFileVersionChange(rowIndexes);
        }
    }

    /**
     * Reloads the file info by the selected version's id, using 0 when the version was cleared,
     * and copies the result into the row's _p fields through DecAdjApprFormUtils.
     */
    private void adjFileVersionChange(final int[] rowIndexes) {
        int currentRow = rowIndexes[0];
        DynamicObject adjFileVersion = (DynamicObject)this.getModel().getValue("salaryadjfilevid_r", currentRow);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        long adjFilevId =  adjFileVersion != null ? adjFileVersion.getLong("id") : 0L;
        DynamicObject dynamicObject = helper.queryOne(Long.valueOf(adjFilevId));
        DecAdjApprFormUtils.setFileVersionInfo(dynamicObject, currentRow, getModel(), "_p", false);
    }

    /**
     * 计算类型为等级排列
     * @param rowIndexes 行索引
     * @param matchResult 标准表匹配结果
     */
    private void setEntryRowDataIfCalTypeIsGradeRank(int[] rowIndexes,
                                                     Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult) {
        // 设置薪酬标准项目的薪酬标准职等信息
        DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(rowIndexes, this.getModel(), matchResult);

        // The steps run in dependency order: standard grade/rank information, the amount lookup
        // and rank-use check, the amount by grade or rank, the final amount, the suggested values,
        // the actual values from the amount, and then the match flags, the over-standard type and
        // the range display.
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult
                = DecAdjRecordRevisionFormPluginHelper.getStdAmountQueryResult(rowIndexes, this.getModel());
        Map<Long, Map<Long, Boolean>> itemUseRankFlag
                = DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
        Map<Integer, Boolean> itemUseRankMap
                = DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
        DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap,
                salaryStdAmountQueryResult);
        //计算调整金额
        DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
        // 设置调整金额和建议值调整金额
        DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
        // 根据调整值算实际调整
        DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes,getModel());
        //设置是否匹配标准表级别信息
        DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchResult);
        DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
        DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
    }

    private boolean setChangeFlagToTrue(int[] rowIndexArr,String key) {
        // The latch store is a map of row index to field key to AtomicBoolean, kept as model
        // context variable entryFieldChangeBitMap and created on first use. The method returns
        // true if any given row's flag was still false, and sets those flags. For example, the
        // first call for row 2 and amount_r returns true, and a second call returns false. Keys
        // are positions, so a flag stays with the index when rows shift.
        Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = (Map<Integer, Map<String, AtomicBoolean>>) getModel().getContextVariable("entryFieldChangeBitMap");
        if (entryFieldChangeBitMap == null) {
            entryFieldChangeBitMap = Maps.newHashMapWithExpectedSize(rowIndexArr.length);
            getModel().putContextVariable("entryFieldChangeBitMap",entryFieldChangeBitMap);
        }
        boolean setSuccess = false;
        for (int rowIndex : rowIndexArr) {
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap.computeIfAbsent(rowIndex, v -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, v -> new AtomicBoolean());
            boolean changed = atomicBoolean.get();
            if (!changed) {
                atomicBoolean.getAndSet(true);
                setSuccess = true;
            }
        }
        return setSuccess;
    }

    private boolean getChangeFlag(int[] rowIndexArr,String key) {
        // Reports whether any given row's flag is set. An absent or empty map reads as false.
        // Lookups create missing entries as false, so reading also adds keys to the shared map.
        Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = (Map<Integer, Map<String, AtomicBoolean>>) getModel().getContextVariable("entryFieldChangeBitMap");
        if (MapUtils.isEmpty(entryFieldChangeBitMap)) {
            return false;
        }
        boolean changed = false;
        for (int rowIndex : rowIndexArr) {
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap.computeIfAbsent(rowIndex, v -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, v -> new AtomicBoolean());
            if (atomicBoolean.get()) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @Description 参照entryGrid注册F7监听
     */
    private void registerF7ListenerForEntry(String entryKey){
        // Only BasedataEdit controls among the grid's child controls receive the listener; other
        // control types are ignored.
        EntryGrid entryGrid = this.getControl(entryKey);
        List<Control> controlList = entryGrid.getControls();
        if (!CollectionUtils.isEmpty(controlList)) {
            for (Control control : controlList) {
                if (control instanceof BasedataEdit) {
                    BasedataEdit basedataEdit = (BasedataEdit) control;
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    /***
     * 新增行取值
     * @param insertRow 插入的行索引
     * @param errMsg 错误提示汇总
     * @param bsed 选择的生效日期
     * @param maxBsled 默认失效日期
     */
    private void initEntryValue(int insertRow, List<String> errMsg, Date bsed, Date maxBsled) {
        // Both messages take a 1-based row number, the file number and the date; for example,
        // insertRow 0 is reported as row 1 with the date formatted as yyyy-MM-dd.
        String rowFileNoMatchMsg = ResManager.loadKDString("第%1$s行：定调薪档案(%2$s)在指定的生效日期%3$s中没有匹配到版本，请调整生效日期。",
                "DecAdjRecordRevisionFormPlugin_16", "swc-hcdm-formplugin", new Object[0]);
        String rowStdScmNoMatchMsg = ResManager.loadKDString("第%1$s行：薪酬体系(%2$s)在指定的生效日期%3$s中没有匹配到版本，请调整生效日期。",
                "DecAdjRecordRevisionFormPlugin_17", "swc-hcdm-formplugin", new Object[0]);
        // A null effective date defaults to now, and a null end date defaults to the platform's
        // maximum end date.
        if (Objects.isNull(bsed)) {
            bsed = new Date();
        }
        if (Objects.isNull(maxBsled)) {
            maxBsled = SWCDateTimeUtils.getMaxBsled();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The file id arrives as a string custom parameter and is parsed with Long.valueOf, so it
        // must be a numeric string.
        String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        Long adjFileId = Long.valueOf(fileId);
        // 1.从页面参数获取选中的定调薪档案ID，获取定调薪档案boid，并设置给子单据
        DynamicObject adjFileObj = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(adjFileId);
        long adjFileBoId = adjFileObj.getLong("boid");
        // 2.给子单据定调薪档案赋值
        this.getModel().setValue("salaryadjfile_r", adjFileBoId, insertRow);
        // 3.匹配定调薪档案版本
        Map<String, AdjfileMatchResult> matchResultMap = DecAdjRecordRevisionFormPluginHelper.callMatchAdjFileVeriosn(adjFileBoId, bsed, bsed);
        AdjfileMatchResult adjfileMatchResult = matchResultMap.get(String.valueOf(adjFileBoId));
        // No result for the file only adds a message; the version, structure and person fields
        // stay unset, while the data source and dates below are still written.
        if (null == adjfileMatchResult) {
            errMsg.add(String.format(Locale.ROOT, rowFileNoMatchMsg, (insertRow + 1),
                    adjFileObj.getString("number"), HRDateTimeUtils.format(bsed, "yyyy-MM-dd")));
        } else {
            // 设置定调薪档案版本
            DynamicObject adjfileVersion = adjfileMatchResult.getAdjfileVersion();
            // A result without a file version shows the match tip, yet the code still goes on;
            // setRowDataByAdjFileVersion below then writes that null version to the row.
            if (null == adjfileVersion) {
                // 调用提示弹框
                ShowMatchTipHelper.showFileMatchTip(adjfileMatchResult, this.getView(), true);
            }
            // 设置薪酬体系版本
            DynamicObject stdScmVersion = adjfileMatchResult.getStdScmVersion();
            // A missing structure version is reported through errMsg, and stdscm_p keeps whatever
            // value it had.
            if (stdScmVersion != null) {
                this.getModel().setValue("stdscm_p", stdScmVersion.getLong("id"), insertRow);
            } else {
                errMsg.add(String.format(Locale.ROOT, rowStdScmNoMatchMsg, (insertRow + 1),
                        adjFileObj.getString("number"), HRDateTimeUtils.format(bsed, "yyyy-MM-dd")));
            }

            this.setRowDataByAdjFileVersion(insertRow, adjfileVersion);
        }

        // 5.数据来源修订录入-新增
        this.getModel().setValue("datasource_r", EventTypeEnum.SALARYADJRECORD_REVISION_ADDNEW.getCode(),
                insertRow);
        // 6.定调薪失效日期
        this.getModel().setValue("bsled_r", maxBsled, insertRow);
        // bsed_r is written as a yyyy-MM-dd string, after bsled_r has been set.
        this.getModel().setValue("bsed_r", HRDateTimeUtils.format(bsed, "yyyy-MM-dd"), insertRow);
        // 7.人员编号、姓名
        this.setPersonNameAndNumber(insertRow);
    }

    private void setRowDataByAdjFileVersion(int insertRow, DynamicObject adjFileVersion) {
        // The version is set on the row first, and its details are then copied into the _p fields
        // with the same call that adjFileVersionChange uses.
        this.getModel().setValue("salaryadjfilevid_r", adjFileVersion, insertRow);
        DecAdjApprFormUtils.setFileVersionInfo(adjFileVersion, insertRow, getModel(), "_p", false);
    }


    /**
     * 5. 人员编号、姓名(抽取同层方法)
     */
    private void setPersonNameAndNumber(int row) {
        // Fills the person number and name on the given row through the same helper used by the
        // revise load.
        DecAdjRecordRevisionFormPluginHelper.setPersonNameAndNumber(this.getView(), row);
    }

    /**
     * 8. 如果定调薪类型为空，页面单元格都是锁定的
     */
    private void initCellLock(int[] rowIndexes) {
        // Disables every cell listed in cells, row by row.
        for (int rowIndex : rowIndexes) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, this.cells);
        }
    }

    /**
     * 保存时,保存历史数据到行版本
     */
    private void saveHisDataToVersion() {
        // For each row, company_p is replaced by its boid. Each field in saveVidFieldArr that
        // points to a current version is replaced by its sourcevid. Non-current versions and
        // non-object values are left as they are.
        DynamicObjectCollection entryDys = this.getModel().getEntryEntity("revisionentry");
        Set<String> saveBoidFieldSet = Sets.newHashSet(this.saveBoidFieldArr);
        Set<String> saveVidFieldSet = Sets.newHashSet(this.saveVidFieldArr);
        for (int i = 0; i < entryDys.size(); i++) {
            DynamicObject entryDy = (DynamicObject)entryDys.get(i);
            DynamicObjectType dynamicObjectType = entryDy.getDynamicObjectType();
            Map<String, IDataEntityProperty> fields = ((EntryType)dynamicObjectType).getFields();
            for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                String key = entry.getKey();
                if (saveBoidFieldSet.contains(key)) {
                    this.getModel().setValue(key, entryDy.getLong(key + ".boid"), i);
                }
                if (saveVidFieldSet.contains(key)) {
                    Object dy = this.getModel().getValue(key, i);
                    if (dy instanceof DynamicObject) {
                        DynamicObject hisDy = (DynamicObject)dy;
                        // Only current versions are swapped, so running this twice on the same row
                        // after a re-invoked save does not change a value twice.
                        if (hisDy.getBoolean("iscurrentversion")) {
                            this.getModel().setValue(key, entryDy.getLong(key + ".sourcevid"), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存前将币种设置为薪酬标准表的币种
     */
    private void setCurrency() {
        // Rows without a salary standard keep their own currency.
        DynamicObjectCollection entryDys = this.getModel().getEntryEntity("revisionentry");
        for (int index = 0; index < entryDys.size(); index++) {
            DynamicObject entryDy = (DynamicObject)entryDys.get(index);
            DynamicObject salaryStd = entryDy.getDynamicObject("salarystd_r");
            if (!SWCObjectUtils.isEmpty(salaryStd)) {
                this.getModel().setValue("currency_r", salaryStd.get("currency"), index);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * 无调整类型/调薪方案隐藏单值字段(调薪类型/计算方式、调整幅度，调整金额,)
     *
     */
    private void hiddenAdjShowColumns() {
        // The values are written as initialisation writes between beginInit and endInit. Rows
        // whose attribution type is "2" keep their three values; every other row, including one
        // without a reason, has them cleared. The columns show when any row is "2", and an empty
        // grid hides them.
        IDataModel model = this.getModel();
        DynamicObjectCollection revisionEntry = model.getDataEntity(true).getDynamicObjectCollection("revisionentry");

        if (null != revisionEntry && revisionEntry.size() != 0) {
            model.beginInit();
            boolean isAdjSal = false;//判断调薪调薪类型
            for (int rowIndex = 0; rowIndex < revisionEntry.size(); rowIndex++) {
                DynamicObject entry = (DynamicObject) revisionEntry.get(rowIndex);

                String attributionType = entry.getString("salaryadjrsn_r.attributiontype");
                if (StringUtils.equals(attributionType, "2")) {
                    isAdjSal = true;
                } else {
                    for (String column : adjShowColumns) {
                        model.setValue(column, null, rowIndex);
                    }
                }
            }
            model.endInit();
            if (isAdjSal ) {
                this.getView().setVisible(Boolean.TRUE, adjShowColumns);
            }else {
                this.getView().setVisible(Boolean.FALSE, adjShowColumns);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, adjShowColumns);
        }
    }

    @Override
    public void beforeBasedataSetValue(BeforeBasedataSetValueEvent beforeBasedataSetValueEvent) {
        // Opens a lock-service init window when a standard item value is about to be set;
        // afterF7Select closes it.
        BasedataEdit source = (BasedataEdit) beforeBasedataSetValueEvent.getSource();
        if (StringUtils.equals(source.getKey(), "standarditem_r")) {
            getFieldLockService().beginInit();
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Closes the window opened in beforeBasedataSetValue with endInit(true) and no row
        // indexes.
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        if (StringUtils.equals(source.getKey(), "standarditem_r")) {
            getFieldLockService().endInit(true,null);
        }
    }

    /**
     * 检查并重置有效日期范围内的定调薪档案版本和薪酬体系版本
     *
     * @param rowIndexes 需要处理的行索引
     */
    private int[] checkAndResetFileVersionInBsed(int[] rowIndexes) {
        ArrayList<Integer> checkPassedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        List<AdjFileMatchParam> checkParams = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        String bsedKey = "bsed_r";
        String adjFilevEntKey = "salaryadjfilevid_r";
        String stdScmvEntKey = "stdscm_p";
        String depempEntKey = "depemp_p";

        // Every row adds a parameter, but only rows with a date get a unionId, the file boid and a
        // one-day range. Rows without a date therefore find no result below and are left
        // unchanged.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject)this.getModel().getEntryRowEntity("revisionentry", rowIndex);

            AdjFileMatchParam param = new AdjFileMatchParam();
            checkParams.add(param);
            Date bsed = billEntryRow.getDate(bsedKey);
            if (Objects.nonNull(bsed)) {
                param.setUnionId(String.valueOf(rowIndex));
                param.setAdjFileBoId(billEntryRow.getLong("salaryadjfile_r.id"));
                param.setBsed(bsed);
                param.setBsled(bsed);
            }
        }

        AdjApprovalApplicationService service = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // Results are keyed by the row index as a string, matching the unionId set above.
        Map<String, AdjfileMatchResult> resultMap = service.matchAdjFileVersionWithBsedForRevision(checkParams, true, false);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject)this.getModel().getEntryRowEntity("revisionentry", rowIndex);

            String unionId = String.valueOf(rowIndex);
            AdjfileMatchResult result = resultMap.get(unionId);

            // When a file version is found, the structure version is set, or a match tip is shown
            // and related fields cleared when there is none. Then the file version, salary
            // structure and depemp are copied from it. With no file version, the tip is shown and
            // the item, file version and structure version are cleared.
            if (null != result) {
                DynamicObject adjfileVersion = result.getAdjfileVersion();
                if (adjfileVersion != null) {
                    checkPassedRow.add(rowIndex);
                    DynamicObject stdScmNewDy = result.getStdScmVersion();
                    if (stdScmNewDy == null) {
                        SalaryStdMatchResultNew salaryStdMatchResultNew = new SalaryStdMatchResultNew();
                        salaryStdMatchResultNew.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
                        DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationFieldOneRow(getView(),
                                MatchOperate.CHANGEBSED, rowIndex, billEntryRow, salaryStdMatchResultNew);
                    } else {
                        this.getModel().setValue(stdScmvEntKey, stdScmNewDy, rowIndex);
                    }
                    this.getModel().setValue(adjFilevEntKey, adjfileVersion, rowIndex);
                    this.getModel().setValue("salaystructure_p", adjfileVersion.get("salaystructure"), rowIndex);
                    this.getModel().setValue(depempEntKey, adjfileVersion.get("depemp"), rowIndex);
                } else {
                    ShowMatchTipHelper.showFileMatchTip(result, getView(), true);
                    this.getModel().setValue("standarditem_r", null, rowIndex);
                    this.getModel().setValue(adjFilevEntKey, null, rowIndex);
                    this.getModel().setValue(stdScmvEntKey, null, rowIndex);
                }
            }
        }
        // Returns the indexes of rows whose file version matched.
        return checkPassedRow.stream().mapToInt(o -> o).toArray();
    }

    public AbstractFieldLockService getFieldLockService() {
        // Lazily creates the lock service for this view, and every later call returns the same
        // instance.
        if (decAdjRevisionLockService == null) {
            decAdjRevisionLockService = new DecAdjRevisionLockService(this.getView());
        }
        return decAdjRevisionLockService;
    }
}
