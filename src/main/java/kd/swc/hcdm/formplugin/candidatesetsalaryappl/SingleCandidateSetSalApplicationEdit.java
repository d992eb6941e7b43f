/*
 * Drives the edit form for a salary-setting application for one candidate. The plugin registers
 * itself as the picker listener for about a dozen fields, and beforeF7Select sends each opening
 * picker to a method that adds query filters or cancels the picker. Load and bind events call
 * view-setup helpers in a fixed order. Before save, submit or submiteffect, a chain of checks
 * runs, and any one of them can cancel the operation with a message or a confirm dialog. The
 * page-cache key CONFIRM_MATCHFILE_OPTION lets the next operation after the match-file confirm
 * skip the whole chain once.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyService;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.candidatesetsalaryappl.HcdmCandidateSetSalApplFieldMapExtPluginImpl;
import kd.swc.hcdm.business.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.utils.DateUtils;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 单人候选人定薪申请编辑插件。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    private static final String SELECT_CANDIDATE = "selectcandidate";
    private static final String TRANS_DATE = "transdate";
    private static final String DEPARTMENTTYPE = "departmenttype";
    private static final String INDUSTRYTYPE = "industrytype";
    private static final String CHANGE_CANDIDATE = "changecandidate";
    private static final String CHANGE_ORG = "changeorg";
    private static final String CHANGE_COUNTRY = "changecountry";
    private static final String CHANGE_SALARYSTRUCTURE = "changesalarystructure";
    private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";
    private static final String CLEAR_STDSCM = "clearstdscm";
    /**
     * Callback id for the confirm dialog shown the first time submiteffect is clicked without the
     * CONFIRM_SUBMITEFFECT option set.
     */
    private static final String CALLBACK_SUBMITEFFECT = "call_submiteffect";
    /**
     * Name of the operation option variable read with a default of "0"; any other value skips both
     * the submit-effect confirm and the entry-confirm prompt.
     */
    private static final String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";
    /**
     * Callback id for the Yes/No dialog shown when matchAndSetExistFile returns a message.
     */
    private static final String CONFIRM_MATCHFILE = "confirm_matchFile";
    /**
     * Page-cache key that holds the operate key of an operation cancelled for the match-file
     * confirm; while it is present the next save/submit/submiteffect bypasses all checks.
     */
    private static final String CONFIRM_MATCHFILE_OPTION = "confirm_matchfile_option";
    /**
     * 入职待确认数据确认弹框回调标识
     */
    private static final String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
    /**
     * Callback id used instead of CALLBACK_SUBMITEFFECT_ENTRYCONFIRM when the entry-confirm prompt
     * comes from a plain submit.
     */
    private static final String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";

    private static final String FLAG_CONFIRM_CHANGE = "flag_confirm_change";
    private static final String KEY_OPERATEKEY = "operateKey";

    // 单据状态
    /**
     * 草稿
     */
    private static final String DRAFT = "draft";
    /**
     * Status name paired with code "A" in billStatusMap.
     */
    private static final String TEMPSAVE = "tempsave";
    /**
     * 审批中
     */
    private static final String APPROVAL = "approval";
    /**
     * 已提交
     */
    private static final String SUBMITTED = "submitted";
    /**
     * 已生效
     */
    private static final String APPROVALED = "approvaled";
    /**
     * 重新提交
     */
    private static final String RESUBMIT = "resubmit";
    /**
     * 已作废
     */
    private static final String ABANDON = "abandon";
    /**
     * 非生效
     */
    private static final String UNAPPROVAL = "unapproval";
    /**
     * 频率
     */
    private static final String FREQUENCY = "frequency";
    /**
     * 币别
     */
    private static final String CURRENCY = "currency";
    /**
     * 标准薪酬项
     */
    private static final String STANDARDITEM = "standarditem";
    private static final Long CANDIDATE_SET_SALARY_TYPE_ID = 1060L;
    private Map<String, String> fieldMap;
    private Set<String> rollbackFileds = Sets.newHashSet("remark", "issend");
    /**
     * Maps a status code ("draft" or a letter A–G) to the status name for that code plus the seven
     * other names; each list leaves out only its own first element, so for example "B" gives
     * submitted and every name except submitted.
     */
    private Map<String, Pair<String, List<String>>> billStatusMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Fills billStatusMap with its eight entries; each plugin instance builds its own copy.
     */
    public SingleCandidateSetSalApplicationEdit() {
        billStatusMap.put(DRAFT,
            new Pair<>(DRAFT, Lists.newArrayList(TEMPSAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UNAPPROVAL)));
        billStatusMap.put("A",
            new Pair<>(TEMPSAVE, Lists.newArrayList(DRAFT, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UNAPPROVAL)));
        billStatusMap.put("B",
            new Pair<>(SUBMITTED, Lists.newArrayList(DRAFT, TEMPSAVE, APPROVAL, APPROVALED, RESUBMIT, ABANDON, UNAPPROVAL)));
        billStatusMap.put("D",
            new Pair<>(APPROVAL, Lists.newArrayList(DRAFT, TEMPSAVE, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UNAPPROVAL)));
        billStatusMap.put("C",
            new Pair<>(APPROVALED, Lists.newArrayList(DRAFT, TEMPSAVE, APPROVAL, SUBMITTED, RESUBMIT, ABANDON, UNAPPROVAL)));
        billStatusMap.put("G",
            new Pair<>(RESUBMIT, Lists.newArrayList(DRAFT, TEMPSAVE, APPROVAL, SUBMITTED, APPROVALED, ABANDON, UNAPPROVAL)));
        billStatusMap.put("E",
            new Pair<>(UNAPPROVAL, Lists.newArrayList(DRAFT, TEMPSAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON)));
        billStatusMap.put("F",
            new Pair<>(ABANDON, Lists.newArrayList(DRAFT, TEMPSAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, UNAPPROVAL)));
    }

    @Override
    public void initialize() {
        // The custom params are set in initialize so they are already present when later events
        // and permission lookups read the show parameter.
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_singlecandsetsalappl");// HR权限所需参数
        getView().getFormShowParameter().setCustomParam("customHRPermItemId",
            "47150e89000000ac");// HR权限所需参数
        // Tells the form which property serves as the parent-organization picker prop, here
        // "department".
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "department");// 上级组织属性
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Calls super first so the base HR edit plugin keeps its own listeners; every picker
        // registered below is then handled by this class's beforeF7Select.
        super.registerListener(eventObject);

        // 薪酬结构
        BasedataEdit showSalaryStructure = this.getControl("showsalarystructure");
        showSalaryStructure.addBeforeF7SelectListener(this);
        // 标准薪酬福利计划
        BasedataEdit stdscm = this.getControl("showstdscmvid");
        stdscm.addBeforeF7SelectListener(this);
        BasedataEdit orgBE = this.getControl("org");
        orgBE.addBeforeF7SelectListener(this);
        BasedataEdit showAdminOrgBE = this.getControl("showadminorg");
        showAdminOrgBE.addBeforeF7SelectListener(this);
        BasedataEdit countryBE = this.getControl("country");
        countryBE.addBeforeF7SelectListener(this);

        BasedataEdit showEmpGroupBE = this.getControl("showempgroup");
        showEmpGroupBE.addBeforeF7SelectListener(this);
        // 职等
        BasedataEdit gradeBE = this.getControl("grade");
        gradeBE.addBeforeF7SelectListener(this);
        // 职级
        BasedataEdit rankBE = this.getControl("rank");
        rankBE.addBeforeF7SelectListener(this);

        // 标准薪酬项
        BasedataEdit standardItemBE = this.getControl(STANDARDITEM);
        standardItemBE.addBeforeF7SelectListener(this);
        // 频率
        BasedataEdit frequencyBE = this.getControl(FREQUENCY);
        frequencyBE.addBeforeF7SelectListener(this);
        // 定调薪原因
        BasedataEdit salaryadjrsnBE = this.getControl("salaryadjrsn");
        salaryadjrsnBE.addBeforeF7SelectListener(this);
        // 候选人
        BasedataEdit candidateBE = this.getControl(SELECT_CANDIDATE);
        candidateBE.addBeforeF7SelectListener(this);
        // 职等、职级以名称作为编码属性
        final BasedataProp gradePro = (BasedataProp)getModel().getProperty("grade");
        final IDataEntityType gradeDataEntityType = gradePro.getComplexType();
        ((BasedataEntityType)gradeDataEntityType).setNumberProperty("name");
        final BasedataProp rankPro = (BasedataProp)getModel().getProperty("rank");
        final IDataEntityType rankDataEntityType = rankPro.getComplexType();
        ((BasedataEntityType)rankDataEntityType).setNumberProperty("name");

        // Registers for data binding of the persetsalrec entry grid.
        EntryGrid entryGrid = this.getControl("persetsalrec");
        entryGrid.addDataBindListener(this);

    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        lockCandidateF7();
        setPreviewRecruitTypeAfterLoadData();
        showFields();
        // Marks the model unchanged after the helpers above have written values, so those
        // programmatic writes do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The preview panel and total amount are filled before controls bind, so the first render
        // shows them.
        initPreviewPanel();
        setTotalAmount();
        // 更新tab标题
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Column locking is reapplied whenever the platform fetches the persetsalrec control, as
        // well as in afterBindData.
        if (e.getKey().equals("persetsalrec")) {
            lockItemEntrySomeColumn();
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The view-state helpers run in this order after every bind; later helpers may override
        // visibility or enablement set by earlier ones.
        setControlsMustInput();
        changeLabelWhenBillNoChange();
        this.getView().setEnable(Boolean.FALSE, "personinfo");
        setCandidateF7Visible();
        lockPanelIfCandidateIsNull();
        setItemBsledVisible();
        setButtonVisible();
        setAuditRecordVisible();
        showPositionType();
        lockItemEntrySomeColumn();
        updateBillStatusLabel();
        setViewBtnFromHyperLink();
        showTipForItemMatchResult();
    }

    /**
     * Routes by the property name of the field whose picker is opening; names with no case add no
     * filter, and showempgroup gets both a permission filter and an application filter, which are
     * combined.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            // 候选人
            case SELECT_CANDIDATE:
                showCandidateF7Select(evt);
                break;
            // 薪酬结构
            case "showsalarystructure":
                showSalaryStructureF7Select(evt);
                break;
            // 薪酬管理组织
            case "org":
                addOrgPermFilter(evt);
                break;
            // 任职部门
            case "showadminorg":
                addShowAdminOrgFilter(evt);
                break;
            // 员工群组
            case "showempgroup":
                addEmpgroupPermFilter(evt);
                addEmpgroupAppFilter(evt);
                break;
            // 薪酬管理属地
            case "country":
                addCountryPermFilter(evt);
                break;
            // 职等
            case "grade":
                beforeF7SelectEntryGrade(evt);
                break;
            // 职级
            case "rank":
                beforeF7SelectEntryRank(evt);
                break;
            case STANDARDITEM:
                beforeF7SelectStandardItem(evt);
                break;
            case FREQUENCY:
                beforeF7SelectFrequency(evt);
                break;
            case "salaryadjrsn":
                beforeF7SelectSalaryAdjRsn(evt);
                break;
            // 标准薪酬福利计划
            case "showstdscmvid":
                beforeF7SelectSalaryStdscm(evt);
                break;
            default:
                break;
        }
    }

    // 任职部门数据权限过滤
    private void addShowAdminOrgFilter(BeforeF7SelectEvent evt) {
        // Super users get no data-rule filter; other users get the department data rule for this
        // entity and permission item, and a null rule leaves the picker unrestricted.
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        if (!superUser) {
            QFilter dataRuleForBdProp =
                SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    "0VO5EV13=I9W",
                    "hcdm_singlecandsetsalappl", "department",
                    "47150e89000000ac");
            if (dataRuleForBdProp != null) {
                LOGGER.info("addShowAdminOrgFilter dataRuleForBdProp is {}", dataRuleForBdProp.toString());
                evt.getCustomQFilters().add(dataRuleForBdProp);
            }
        }
    }

    /**
     * Cancels the picker with a specific tip unless both org and country are chosen, checking the
     * both-missing case first so the user sees one combined message. Otherwise it stacks filters:
     * org base-data scope, equal country, then either the plans linked to the salary structure or
     * the plans allowed by permission.
     */
    private void beforeF7SelectSalaryStdscm(BeforeF7SelectEvent event) {
        IFormView view = getView();
        IDataModel model = getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。",
                "SingleCandidateSetSalApplicationEdit_19", "swc-hcdm-formplugin", new Object[] {}));
            return;
        } else if (Objects.isNull(orgDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。",
                "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin", new Object[] {}));
            return;
        } else if (Objects.isNull(countryDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。",
                "SingleCandidateSetSalApplicationEdit_21", "swc-hcdm-formplugin", new Object[] {}));
            return;
        } else {

            // 权限
            DynamicObject dataEntity = getModel().getDataEntity();
            long orgId = orgDy.getLong("id");
            // An org id of 0 adds no org scope filter.
            if (orgId != 0) {
                IBaseDataService baseDataService =
                    (IBaseDataService)getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
                event.getCustomQFilters().add(qFilter);
            }
            long countryId = countryDy.getLong("id");
            // A country id of 0 adds no country filter.
            if (countryId != 0) {
                QFilter countryFilter = new QFilter("country.id", "=", countryId);
                event.getCustomQFilters().add(countryFilter);
            }

            // Reads the structure id through the dotted path; it is 0 when no structure is chosen,
            // which sends the code to the permission branch.
            long salaryStructureId = dataEntity.getLong("showsalarystructure.id");
            if (0 != salaryStructureId) { // 有薪酬结构id才按薪酬结构过滤标准薪酬福利计划
                Map<Long, Set<Long>> stdscmsMap = SalaryAdjFileHelper.getStdscmIdsBySalaryStructureIdsOfCand(Sets.newHashSet(salaryStructureId));
                // When the helper returns no mapping, an "id in" filter with a null value is added
                // rather than skipping the filter; a non-empty map without this structure id also
                // passes null through get.
                if (CollectionUtils.isEmpty(stdscmsMap)) {
                    QFilter stdScmQFilter = new QFilter("id", "in", null);
                    event.getCustomQFilters().add(stdScmQFilter);
                } else {
                    QFilter stdScmQFilter = new QFilter("id", "in", stdscmsMap.get(salaryStructureId));
                    event.getCustomQFilters().add(stdScmQFilter);
                }
            } else {
                // Without a structure, plans are limited to the set allowed by the permission
                // item; a null set adds no restriction.
                Set<Long> stdScmSetByPermItem = SWCPermissionServiceHelper.getStdScmSetByPermItem("0VO5EV13=I9W",
                    "hcdm_singlecandsetsalappl", "47150e89000000ac");
                if (stdScmSetByPermItem != null) {
                    QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
                    event.getCustomQFilters().add(stdScmQFilter);
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        LOGGER.info("SingleCandidateSetSalApplicationEdit itemKey type is {}", itemKey);
        LOGGER.info("SingleCandidateSetSalApplicationEdit operationKey is {}", operationKey);
        // 表单中禁止导出数据
        if ("exportlist".equals(operationKey)) {
            LOGGER.error("exporting in form is forbidden");
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Holds the CONFIRM_SUBMITEFFECT option value, which is "0" unless the caller set it.
        String confirmResult;
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        // 点击了提交生效按钮和下拉红色按钮的提交按钮
        if ("submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
            // 入职待确认数据确认弹框
            String entryConfirmMsg = isNeedShowEntryConfirm(operateKey, fo);
            // A non-empty entry-confirm message cancels the operation and shows an OK/Cancel
            // dialog whose callback id records whether submit or submiteffect triggered it; no
            // other check runs on this pass.
            if (!StringUtils.isEmpty(entryConfirmMsg)) {
                args.setCancel(true);
                // 先取消操作，再弹出确认框
                this.getView().showConfirm(entryConfirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("submit".equals(operateKey) ? CALLBACK_SUBMIT_ENTRYCONFIRM
                        : CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
                return;
            }
            if ("submiteffect".equals(operateKey)) {
                // Default "0" means a normal click; submiteffect is then cancelled and must be
                // confirmed, while a nonzero option value lets it continue to the checks below.
                confirmResult = fo.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
                if (StringUtils.equals(confirmResult, "0")) {
                    // 如果不是强制提交（下拉提交按钮）取消操作
                    args.setCancel(true);
                    String msg = ResManager.loadKDString(
                        "点击后将会把候选人定薪申请直接提交生效，是否继续？", "CandidateSetSalApplicationListPlugin_0",
                        "swc-hcdm-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT));
                    return;
                }
            }
        }
        // The checks run in this order, and the first failure cancels the operation: cached
        // match-file bypass, permission, candidate row, structure and plan, non-empty detail,
        // duplicate items, excess control, match existing file.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
            String confirmMatchFileOption = getPageCache().get(CONFIRM_MATCHFILE_OPTION);
            // Example: save is clicked, matchAndSetExistFile returns a message, "save" is cached
            // and the dialog is shown; on the next save this branch removes the key and returns,
            // so the operation runs without revalidation.
            if (!StringUtils.isEmpty(confirmMatchFileOption)) {
                getPageCache().remove(CONFIRM_MATCHFILE_OPTION);
                return;
            }
            // A true result from the permission helper means the operation must be cancelled; the
            // helper gets the view, so it can report to the user itself.
            if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true)) {
                args.setCancel(true);
                return;
            }

            if (!checkPersonEntry()) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager
                    .loadKDString("请填写有效的候选人。", "SingleCandidateSetSalApplicationEdit_0", "swc-hcdm-formplugin",
                        new Object[0]));
                return;
            }
            // Only row 0 of candsetsalperson is validated, as the form holds a single candidate;
            // checkPersonEntry must pass first.
            DynamicObject per = this.getModel().getEntryRowEntity("candsetsalperson", 0);
            String msg = CandidateSetSalApplyHelper.validSalStructAndStdScm(per);
            if (!StringUtils.isEmpty(msg)){
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 明细非空判断
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
            if (CollectionUtils.isEmpty(entryEntity)) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager
                    .loadKDString("定薪明细信息不能为空。", "SingleCandidateSetSalApplicationEdit_31", "swc-hcdm-formplugin",
                        new Object[0]));
                return;
            }
            // A false result means two detail rows share the same salary item.
            if (!checkItemEntryRepeat()) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("定薪明细信息中存在相同的定调薪项目，请调整。",
                    "SingleCandidateSetSalApplicationEdit_2", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            // Receives args, so it decides cancellation itself; a false result ends this handler
            // without the file-match step.
            boolean pass = validateIsExcessControl(args);
            if (!pass) {
                return;
            }

            // 判断是否需要关联存量薪酬档案，需要且未关联成功，则弹出确认框
            DynamicObject apply = this.getView().getModel().getDataEntity(true);
            String conformMsg = CandidateSetSalApplyService.matchAndSetExistFile(apply, true);
            if (!StringUtils.isEmpty(conformMsg)) {
                args.setCancel(true);
                getPageCache().put(CONFIRM_MATCHFILE_OPTION, operateKey);
                this.getView().showConfirm(conformMsg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRM_MATCHFILE));
            }
        }
    }

    /**
     * Returns the entry-confirm message to show, or null when none is needed. A non-"0"
     * CONFIRM_SUBMITEFFECT always yields null. Otherwise the service builds a message from the
     * operate key and the person rows, and it is cancelled when the stored application already has
     * a person row with synchstatus "30".
     */
    private String isNeedShowEntryConfirm(String operateKey, FormOperate fo) {
        String confirmResult;
        confirmResult = fo.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
        // 强制提交（下拉提交按钮）不需要弹框
        if (StringUtils.equals(confirmResult, "0")) {
            DynamicObjectCollection personDyns = getModel().getEntryEntity("candsetsalperson");
            // 根据单据业务状态，生成入职待确认数据弹框消息
            String needShowEntryConfirm =
                CandidateSetSalApplyService.isNeedShowEntryConfirm(operateKey, personDyns);

            if (!StringUtils.isEmpty(needShowEntryConfirm)) {
                HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper("hcdm_candsetsalappl");
                // Only a stored application with the same id and a person row in synchstatus "30"
                // matches, so an id not yet saved finds nothing and the message stands.
                QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
                filter.and("candsetsalperson.synchstatus", "=", "30");
                DynamicObject dbApplyDyn = serviceHelper.queryOne(new QFilter[]{filter});
                if (dbApplyDyn != null && personDyns != null && personDyns.size() != 0) {
                    // 如果是同步至入职办理且已成功则无需提示入职待确认数据的弹窗
                    personDyns.get(0).set("synchstatus", "30");
                    return null;
                }
            }
            return needShowEntryConfirm;
        }
        return null;
    }

    /*
     * Drives a single-candidate salary-setting form. propertyChanged receives each field edit and
     * routes it to a per-field handler. For risky edits (candidate, salary management org, country,
     * salary structure, standard scheme), the handler stores the old and new values in the page cache
     * as Base64-serialized DynamicObjects and opens a confirm box. confirmCallBack reads the answer by
     * callback id and either applies the change and clears dependent data, or restores the cached old
     * value without firing change events. After every edit, a field map supplied by extension plugins
     * copies the new value into the person entry.
     */

    // Brackets each propertyChanged call with a start entry and an end entry tagged [offer].

    // Filled lazily by getFieldMap on first use and then reused. It maps a changed property name
    // to the person-entry field that receives the same value.

    // Every confirm box in this class registers this plugin as its listener, so each callback id
    // below pairs with one show*Confirm method or submit prompt. Yes applies the pending change
    // held in the page cache; any other result undoes it or drops the pending flag.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // 确认回调id
        String callBackId = event.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        switch (event.getCallBackId()) {
            // On Yes, re-invokes the operation whose key was cached under
            // confirm_matchfile_option; any other answer discards that cached key.
            case "confirm_matchFile":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    this.getView().invokeOperation(this.getPageCache().get("confirm_matchfile_option"), operateOption);
                } else {
                    pageCache.remove("confirm_matchfile_option");
                }
                break;
            case "changecandidate":
                if (MessageBoxResult.Yes.equals(result)) {
                    // 选择是，人员信息，定薪信息面板的所有信息重置
                    String newOnBrdInfoDyStr = pageCache.get("newcandidate");
                    String oldOnBrdInfoDyStr = pageCache.get("oldcandidate");
                    pageCache.remove("oldcandidate");
                    pageCache.remove("newcandidate");
                    DynamicObject newOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newOnBrdInfoDyStr);
                    DynamicObject oldOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldOnBrdInfoDyStr);
                    this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
                    this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
                } else {
                    // 还原候选人的值
                    this.setOldValue("oldcandidate", "newcandidate", "selectcandidate");

                }
                break;
            case "changeorg":
                // 修改薪酬管理组织
                if (MessageBoxResult.Yes.equals(result)) {
                    // 清除单据信息
                    this.cleanSalaryStructureAndRelatedField();
                    // Only an org change also clears the salary adjustment type; a country change
                    // leaves it as is.
                    this.setSalaryAdjType(null);
                } else {
                    this.setOldValue("oldorgdy", "", "org");
                }
                break;
            case "changecountry":
                // 修改属地
                if (MessageBoxResult.Yes.equals(result)) {
                    // 清除单据信息
                    this.cleanSalaryStructureAndRelatedField();
                } else {
                    this.setOldValue("oldcountrydy", "", "country");
                }
                break;
            case "changesalarystructure":
                // The new structure is written first. The detail entries are then emptied and the
                // model cache refreshed before standard items are rebuilt and totals recalculated,
                // so no row of the old structure survives into the total.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 重新设置值
                    String newSalaryStructureStr = pageCache.get("newSalaryStructure");
                    pageCache.remove("newSalaryStructure");
                    pageCache.remove("oldSalaryStructure");
                    DynamicObject newSalaryStructureDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newSalaryStructureStr);
                    this.setSalaryStructureDBFieldAndFindStdScm(newSalaryStructureDy);
                    // 删除所有分录
                    this.getModel().deleteEntryData("persetsalrec");
                    this.getModel().updateCache();
                    this.setStandardItem();
                    this.calTotalAmount();
                    this.getView().updateView();
                } else {
                    // 还原薪酬结构
                    this.setOldValue("oldSalaryStructure", "newSalaryStructure", "showsalarystructure");
                }
                break;
            case "clearstdscm":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newStdScmStr = pageCache.get("newStdScm");
                    pageCache.remove("newStdScm");
                    pageCache.remove("oldStdScm");
                    DynamicObject newStdScmDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newStdScmStr);
                    // This box is opened only when the new scheme is null, so newStdScmDy is null
                    // here and the person entry's scheme is cleared.
                    this.yesToClearStdScm(newStdScmDy);
                } else {
                    this.setOldValue("oldStdScm", "newStdScm", "showstdscmvid");
                }
                break;
            case "call_submiteffect":
                // The confirm flag is set both on the operation option and in the page cache
                // before submiteffect runs again.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    pageCache.put("confirm_submiteffect", "1");
                    this.getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            // Both entry-confirm ids share this branch, and the id picks the operation to re-run:
            // call_submit_entryconfirm re-runs submit, call_submiteffect_entryconfirm re-runs
            // submiteffect.
            case "call_submit_entryconfirm":
            case "call_submiteffect_entryconfirm":
                if (MessageBoxResult.Yes.equals(result)) {
                    pageCache.put("confirm_submiteffect", "1");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    this.getView().invokeOperation(callBackId.equals("call_submit_entryconfirm") ? "submit" : "submiteffect", operateOption);
                } else {
                    // Declining clears the cached confirm flag, so a stale Yes is not carried into
                    // a later submit.
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 恢复属性
     *
     * @param oldValueCacheKey
     * @param newValueCacheKey
     * @param key
     */
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String key) {
        // Restores field key from the value cached under oldValueCacheKey. It returns silently
        // when nothing is cached. Both cache keys are removed afterwards and only that field's
        // control is refreshed.
        String oldDyStr = this.getPageCache().get(oldValueCacheKey);
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Writing inside beginInit/endInit keeps propertyChanged from firing, which would
        // otherwise reopen the confirm flow for the restored value.
        model.beginInit();
        this.getModel().setValue(key, oldDy);
        model.endInit();
        this.getPageCache().remove(oldValueCacheKey);
        this.getPageCache().remove(newValueCacheKey);
        this.getView().updateView(key);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Redraws the whole view only after a successful save, submit, unsubmit or refreshonbrd.
        // Moving detail rows up or down always reapplies the column locks, whatever the operation
        // result.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "refreshonbrd".equals(operateKey)) && operationResult.isSuccess()) {
            this.getView().updateView();
        }
        if (operateKey.equals("moveentryup") || operateKey.equals("moveentrydown")) {
            this.lockItemEntrySomeColumn();
        }
    }


    /**
     * 修改候选人弹框提醒.
     * 修改后清除人员信息和定薪信息面板信息,
     * 重置人员信息页面信息
     *
     * @param args
     */
    private void showCandidateConfirm(PropertyChangedArgs args) {
        // A cached setcandidatenullandstop of "1" is consumed and the method stops at once. A
        // first selection (old value null) fills the form without asking. Replacing an existing
        // candidate caches both values and asks first.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldOnBrdInfoDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newOnBrdInfoDy = (DynamicObject) changeData[0].getNewValue();
        String setCandidateNullAndStop = this.getPageCache().get("setcandidatenullandstop");
        if ("1".equals(setCandidateNullAndStop)) {
            this.getPageCache().remove("setcandidatenullandstop");
            return;
        }
        if (Objects.isNull(oldOnBrdInfoDy)) {
            // 当原来值不存在的时候，清空所有的值后自动填充新的值
            this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
            this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
        } else {
            String msg = ResManager.loadKDString("更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？", "SingleCandidateSetSalApplicationEdit_23", "swc-hcdm-formplugin", new Object[0]);
            // Any pair left from an earlier prompt is removed before the new pair is stored.
            this.getPageCache().remove("oldcandidate");
            this.getPageCache().remove("newcandidate");
            this.getPageCache().put("oldcandidate", SerializationUtils.serializeToBase64(oldOnBrdInfoDy));
            this.getPageCache().put("newcandidate", SerializationUtils.serializeToBase64(newOnBrdInfoDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changecandidate", this));
        }
    }

    /**
     * 修改薪酬管理组织时候的提示信息.
     *
     * @param args
     */
    private void showOrgConfirm(PropertyChangedArgs args) {
        // Compares by id, so picking the same org again (old id 100, new id 100) returns without a
        // prompt. Clearing an existing org still prompts, and a first selection never does.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        // 如果修改前和修改后的值一样，则直接返回
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString("修改薪酬管理组织，将清除单据信息，确定修改？", "SingleCandidateSetSalApplicationEdit_24", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldorgdy");
            this.getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeorg", this));
        }
    }

    /**
     * 修改属地时候
     *
     * @param args
     */
    private void showCountryConfirm(PropertyChangedArgs args) {
        // No same-value check is made here, so any change to an existing country, including
        // clearing it, prompts. Only the old value is cached.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString("修改或删除薪酬管理属地，将清除单据信息，确定修改？", "SingleCandidateSetSalApplicationEdit_25", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldcountrydy");
            this.getPageCache().put("oldcountrydy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changecountry", this));
        }
    }

    /**
     * 修改薪酬结构时候的提示面板
     *
     * @param args
     */
    private void showSalaryStructureConfirm(PropertyChangedArgs args) {
        // Prompts only when an old structure exists and the entity already has salary records.
        // Otherwise the new structure is applied at once, the detail entries are emptied, and
        // totals and standard items are recomputed.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(this.getModel().getDataEntity(true), false)) {
            String msg = ResManager.loadKDString("修改薪酬结构，以下存在关联关系的数据将被清空。\r\n"
                + "定薪明细信息：列表中所有定薪人员定薪数据。", "SingleCandidateSetSalApplicationEdit_26", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldSalaryStructure");
            this.getPageCache().remove("newSalaryStructure");
            this.getPageCache().put("oldSalaryStructure", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newSalaryStructure", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changesalarystructure", this));
        } else {
            // 将值复制到表单上面
            this.setSalaryStructureDBFieldAndFindStdScm(newDy);
            // 删除所有分录
            this.getModel().deleteEntryData("persetsalrec");
            this.calTotalAmount();
            this.setStandardItem();
        }
    }

    /**
     * 修改薪酬体系时候的提示面板
     *
     * @param args
     */
    private void showStdScmConfirm(PropertyChangedArgs args) {
        // A non-null new scheme is applied immediately without asking. Only clearing a scheme that
        // existed, while salary records exist, opens a prompt. Clearing with no records does
        // nothing here, although the field mapping in propertyChanged still runs.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(newDy)) {
            // 存在值直接更改定薪信息的值
            this.yesToChangeStdScm(newDy);
        } else {
            // 修改前薪酬体系存在，但是现在是空直接弹窗
            if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(this.getModel().getDataEntity(true), true)) {
                String msg = ResManager.loadKDString("修改薪酬体系，以下存在关联关系的数据将被清空。\r\n"
                    + "定薪明细信息：列表中所有定薪人员定薪数据。", "SingleCandidateSetSalApplicationEdit_41", "swc-hcdm-formplugin", new Object[0]);
                this.getPageCache().remove("oldStdScm");
                this.getPageCache().remove("newStdScm");
                this.getPageCache().put("oldStdScm", SerializationUtils.serializeToBase64(oldDy));
                this.getPageCache().put("newStdScm", SerializationUtils.serializeToBase64(newDy));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearstdscm", this));
            }
        }
    }

    // Derives the salary structure from the scheme first, then copies the scheme into the person
    // entry's stdscmvid, then rebuilds standard items.
    private void yesToChangeStdScm(DynamicObject newDy) {
        // 更改定薪信息里面定薪数据
        this.setSalStructureByStdScm(newDy);
        // 设置值到人员信息
        this.setValueToPersonEntry("stdscmvid", newDy);
        this.setStandardItem();
    }

    // Writes newDy into the person entry's stdscmvid, clears the scheme-derived columns on every
    // detail row, and recomputes the total.
    private void yesToClearStdScm(DynamicObject newDy) {
        // 设置值到人员信息
        this.setValueToPersonEntry("stdscmvid", newDy);
        // 清除掉全部的定薪信息
        this.clearItemInfoFromStdScm(null);
        this.calTotalAmount();
    }

    /**
     * 清除定薪明细中取自薪酬体系的信息
     *
     * @param index 行号，为空时清除所有行
     */
    private void clearItemInfoFromStdScm(Integer index) {
        // A null index means every row is cleared.
        this.clearItemInfoFromStdScm(index, null);
    }

    // Sets each field in CandidateSetSalApplyHelper.getByStdScmFields to null on the chosen rows,
    // skipping any named in notClearFileds. Example: index 2 with a set holding one of those
    // fields clears all the others on the third row only.
    private void clearItemInfoFromStdScm(Integer index, Set<String> notClearFileds) {
        // Init mode stops each cleared cell from firing propertyChanged and its recalculations.
        this.getModel().beginInit();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("persetsalrec");
        for (int i = 0; i < rows.size(); i++) {
            if (index == null || index == i) {
                for (String getByStdScmField : CandidateSetSalApplyHelper.getByStdScmFields) {
                    // 如果传递的不清除字段列表不为空，并且包含当前字段，则不执行
                    if (!CollectionUtils.isEmpty(notClearFileds) && notClearFileds.contains(getByStdScmField)) {
                        continue;
                    }
                    this.getModel().setValue(getByStdScmField, null, i);
                }
            }
        }
        // The grid is redrawn after leaving init mode, and the column locks are applied again
        // after the redraw.
        this.getModel().endInit();
        this.getView().updateView("persetsalrec");
        this.lockItemEntrySomeColumn();
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        // For grade and rank lookups, limits the choices to records whose salarystandardid equals
        // the row's salarystd id. Example: a row on standard 5 offers only grades of standard 5.
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        // 如果是档位或则职级还需要对取值加上控制
        if ("grade".equals(propertyName) || "rank".equals(propertyName)) {
            Long tabId = beforeSetItemValueEventArgs.getDataEntity().getLong("salarystd.id");
            beforeSetItemValueEventArgs.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Routes by property name. Fields named show* are display fields, and setDBField copies
        // them into their stored fields.
        String propertyName = args.getProperty().getName();
        LOGGER.info("[offer]propertyChanged propertyName{} start", propertyName);
        switch (propertyName) {
            // 选择候选人时候的确认操作
            case "selectcandidate":
                this.showCandidateConfirm(args);
                break;
            case "org":
                this.showOrgConfirm(args);
                break;
            case "country":
                this.showCountryConfirm(args);
                break;
            // 设置生效日期
            case "showsetsalaryeffdt":
                // The new effect date is also pushed down to the detail rows' effect dates.
                this.setDBField(args);
                // 设置值到定薪信息生效日期
                this.setRecordEntryEffectDate(args);
                break;
            // 设置托管员工
            case "showescrowstaff":
                // The admin org is set from the escrow staff before the staff value itself is
                // copied.
                this.setShowAdminOrg(args);
                this.setDBField(args);
                break;
            case "showempgroup":
            case "showdepcytype":
                this.setDBField(args);
                break;
            case "showadminorg":
                this.setDBField(args);
                this.setEscrowStaff();
                break;
            case "showsalarystructure":
                this.showSalaryStructureConfirm(args);
                break;
            // Grade, rank, amount, frequency and currency all end by recalculating the total, so
            // it always reflects the edited row.
            case "grade":
                this.setValueAfterChangeGrade(args);
                this.calTotalAmount();
                break;
            case "rank":
            case "amount":
                this.calculateValues(args);
                this.calTotalAmount();
                break;
            case "frequency":
            case "currency":
                this.calTotalAmount();
                break;
            case "standarditem":
                this.getSalaryStdAndCoeffcient(args);
                break;
            case "showstdscmvid":
                this.showStdScmConfirm(args);
                break;
            case "itembsed":
                this.resetMatchResultWhenBsedChanged(args);
                break;
            // If any detail row has isfromoffer set, the method returns at once. That skips the
            // standard item refresh, the field mapping below and the end log entry.
            case "setsalaryeffdt":
                DynamicObjectCollection itemEntrys = this.getModel().getEntryEntity("persetsalrec");
                for (DynamicObject itemEntry : itemEntrys) {
                    if (itemEntry.getBoolean("isfromoffer")) {
                        return;
                    }
                }
                this.setStandardItem("setsalaryeffdt");
                break;
            default:
                break;

        }
        // 字段映射
        Map<String, String> fieldMap = this.getFieldMap();
        if (!CollectionUtils.isEmpty(fieldMap)) {
            ChangeData[] changeData = args.getChangeSet();
            Object newValue = changeData[0].getNewValue();
            String name = fieldMap.get(propertyName);
            if (!Strings.isNullOrEmpty(name)) {
                // 设置相关值
                this.setValueToPersonEntry(name, newValue);
            }
        }
        LOGGER.info("[offer]propertyChanged propertyName{} end", propertyName);
    }

    /**
     * 拓展插件添加字段
     *
     * @return
     */
    private Map<String, String> getFieldMap() {
        // Built once: an empty map is created, then the addFields extension point is called
        // through HRPluginProxy, with HcdmCandidateSetSalApplFieldMapExtPluginImpl as the default,
        // and callAfter lets each plugin add entries. If none add any, the map stays empty and
        // propertyChanged skips mapping.
        if (this.fieldMap == null) {
            this.fieldMap = Maps.newHashMap();
            HRPluginProxy<IHcdmCandidateSetSalApplExtPlugin> pluginProxy = HRPlugInProxyFactory.create(new HcdmCandidateSetSalApplFieldMapExtPluginImpl(), IHcdmCandidateSetSalApplExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin#addFields", null);
            pluginProxy.callAfter(plugin -> {
                plugin.addFields(this.fieldMap);
                return null;
            });
        }
        return this.fieldMap;
    }

    /**
     * 人员信息中的薪酬体系版本与其原始版本不一致时，替换为原始版本
     */
    private void updateStdScmToBoid() {
        // Reads the first person row. When its scheme version id differs from its boid, it loads
        // the hcdm_stdscm record by boid and writes it to both the row and showstdscmvid in init
        // mode. Example: vid 12 with boid 10 is replaced by record 10. Equal ids leave everything
        // untouched.
        DynamicObject personDyn = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long stdScmVid = personDyn.getLong("stdScmvid.id");
        long stdScmBoid = personDyn.getLong("stdScmvid.boid");
        if (stdScmVid != stdScmBoid) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hcdm_stdscm");
            DynamicObject stdScmBoidDyn = helper.loadSingle(stdScmBoid);
            this.getModel().beginInit();
            personDyn.set("stdScmvid", stdScmBoidDyn);
            this.getModel().setValue("showstdscmvid", stdScmBoidDyn);
            this.getModel().endInit();
            this.getView().updateView("showstdscmvid");
        }
    }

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

    /**
     * Maps a status key ("draft" or a billstatus code) to a pair: the key is the label control to
     * show and the value lists the controls to hide. Read by updateBillStatusLabel.
     */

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

    /*
     * Form plugin for a single candidate's salary-setting application: it narrows F7 pickers and
     * recalculates salary-record rows when their fields change. The picker filters read the country
     * header field, the first "candsetsalperson" row (salary structure and scheme version), and the
     * scheme version matched on each "persetsalrec" row. Change handlers read the row's grade-rank
     * relation JSON ("salarel") and a per-standard map of rank-enabled flags. They then query
     * SalaryStdApplicationService for standard amounts and over-standard types and write back the
     * amount, the over-standard type, the percent and the penetration rate. Every lookup assumes the
     * first person row exists and has a salary structure.
     */

    /**
     * Used both as the edit plugin for the form and as the listener for F7 selection and entry-grid
     * binding events.
     */

    /**
     * Logs the inputs and outputs of every service call made below, which is the main trace when a
     * computed value looks wrong.
     */

    /**
     * 频率类别过滤
     */
    private void beforeF7SelectFrequency(BeforeF7SelectEvent evt) {
        // 校验薪酬管理属地
        DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
        // Without a country the filter below could not be built, so the picker is cancelled
        // instead of opening unfiltered.
        if (Objects.isNull(countryDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_7", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        long countryDyId = countryDy.getLong("id");
        // 获取薪资结构过滤参数对象
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        // 过滤频率类别
        QFilter countryFilter = new QFilter("country.id", "=", countryDyId);
        // The OR keeps any record whose areatype is "1" visible whatever its country, so the list
        // is the selected country's entries plus those.
        countryFilter.or(new QFilter("areatype", "=", "1"));
        showSalaryStructureParam.getListFilterParameter().setFilter(countryFilter);
    }


    /**
     * 首次自动将匹配结果上的薪档、货币、工资频率、薪档折算、薪档渗透率、超标类型上带出.
     */
    private void setCurrencyAndFrequency(Map<Long, Map<Long, SalaryStdMatchResultNew>>
                                                 matchResultMap) {
        // Passing null as the row argument of setCurrencyAndFrequencyForRow is how this initial
        // fill differs from a per-row call.
        setCurrencyAndFrequencyForRow(null, matchResultMap);
    }

    /**
     * 薪酬项目F7带出薪酬结构以下节点
     */
    private void beforeF7SelectStandardItem(BeforeF7SelectEvent evt) {
        // Row 0 is always the person row, which holds the applied salary structure and scheme
        // version that every item row is checked against.
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        DynamicObject salaryStructureDy = personDy.getDynamicObject("salarystructure");
        if (Objects.isNull(salaryStructureDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬结构。", "SingleCandidateSetSalApplicationEdit_8", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        DynamicObject stdScmBoidDyn = personDy.getDynamicObject("stdscmvid");
        if (Objects.isNull(stdScmBoidDyn)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬体系。", "SingleCandidateSetSalApplicationEdit_40", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 薪酬体系分录中薪酬项目标准
        DynamicObjectCollection entryFromView = this.getModel().getEntryEntity("persetsalrec");
        // The event row indexes "persetsalrec", so the matched scheme version is taken from the
        // item row being edited, not from the person row.
        int row = evt.getRow();
        DynamicObject itemEntryDyn = entryFromView.get(row);

        // This set ends up as the exact "id in" filter. If the row has no matched scheme version
        // it stays empty, and the picker is filtered by an empty id set.
        Set<Long> standardItemIdsFromDB = Sets.newHashSetWithExpectedSize(16);
        // 取匹配结果中与申请薪酬结构对应的薪酬项目
        DynamicObject stdScmVDyn = itemEntryDyn.getDynamicObject("matchedstdscmv");
        if (stdScmVDyn != null) {
            Long applyStructId = salaryStructureDy.getLong("id");
            DynamicObjectCollection stdScmItems = stdScmVDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject stdScmItem : stdScmItems) {
                Long itemStructId = stdScmItem.getLong("salstructurent.id");
                // Only the matched scheme entries under the same salary structure as the
                // application are offered. For example, with structure 5 applied, entries for
                // structure 6 are skipped.
                if (applyStructId.equals(itemStructId)) {
                    standardItemIdsFromDB.add(stdScmItem.getLong("standarditem.id"));
                }
            }
            // 但是如果当前分录行的薪酬项目行有值，则过滤掉。
            Set<Long> standardItemIdsFromView = entryFromView.stream().map(dy -> dy.getLong("standarditem.id")).collect(Collectors.toSet());
            // Removes items already chosen on any row, including this row's own current item. The
            // same item therefore cannot be picked twice, and re-picking the current value is not
            // offered.
            standardItemIdsFromDB.removeAll(standardItemIdsFromView);
        }
        // 获取薪资结构过滤参数对象
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(new QFilter("id", "in", standardItemIdsFromDB));
    }

    /**
     * 波动等字段变化后重新计算薪档折算、薪档渗透率和超标类型，并锁定分录的部分列。
     *
     * @param args 在系统中数据发生变更时触发的事件
     */
    private void calculateValues(PropertyChangedArgs args) {
        // 变更事件数据
        ChangeData[] changeData = args.getChangeSet();
        // 变更事件当前行数据
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 变更事件当前行序号
        int rowIndex = changeData[0].getRowIndex();
        // 新值为空时清空超标类型
        if (changeData[0].getNewValue() == null) {
            // A cleared field makes any previous over-standard verdict meaningless, so the type is
            // blanked before the early returns below can skip the recalculation.
            this.getModel().setValue("overstandardtype", null, rowIndex);
        }

        String salaryToGradeAndRankRel = currentRow.getString("salarel");
        // With no grade-rank relation there is nothing to match a grade or rank against, so no
        // amounts are recomputed.
        if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            return;
        }

        long salaryStdId = currentRow.getLong("salarystd.id");
        long standardItemId = currentRow.getLong("standarditem.id");
        // 薪酬标准id -> 薪酬项目id -> 是否启用薪级
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getUseRankMap();
        Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
        // The map is keyed by salary standard id, then item id. A standard missing from it stops
        // the handler silently, with only a log line.
        if (CollectionUtils.isEmpty(flagMap)) {
            LOGGER.info("invoke calculateValues flagMap is null");
            return;
        }
        Boolean useRank = flagMap.get(standardItemId);
        // The changed property's name is passed on as the source. That callee recomputes the
        // amount only when the source is "grade" or "rank"; for other fields it keeps the row's
        // current amount.
        getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
        // 只要人员分录有值了，就把固定的一些列锁住
        this.lockItemEntrySomeColumn();
    }

    /**
     * 根据波动关系和匹配原则重新取薪等和薪级。
     */
    private Pair<Long, Long> getNewGradeAndRankInfoByReMatch(DynamicObject currentRow) {
        // 薪酬标准id
        final long salaryStdId = currentRow.getLong("salarystd.id");
        // Requires the row's matched scheme version to be non-null, because its entries are read
        // before the relation check below.
        long standardItemId = currentRow.getLong("standarditem.id");
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        DynamicObject stdScmVidDy = currentRow.getDynamicObject("matchedstdscmv");
        DynamicObject salaryStructureDy = personDys.get(0).getDynamicObject("salarystructure");
        DynamicObjectCollection entryEntity = stdScmVidDy.getDynamicObjectCollection("entryentity");
        String matchStrategy = null;
        for (DynamicObject entry : entryEntity) {
            if (entry.getLong("salstructurent.id") == salaryStructureDy.getLong("id")
                    && entry.getLong("standarditem.id") == standardItemId) {
                // When several entries share the structure and item, the last one in entry order
                // decides the strategy. If none match, null is passed on to the service.
                matchStrategy = entry.getString("matchstrategy");
            }
        }
        String salaRel = currentRow.getString("salarel");
        if (Strings.isNullOrEmpty(salaRel)) {
            return new Pair<>(null, null);
        }
        // OrderedField keeps the JSON keys in their original order, so the service sees the grade
        // keys as stored when choosing the minimum or maximum.
        Map<Long, List<Long>> rangeData = JSON.parseObject(salaRel, new TypeReference<Map<Long, List<Long>>>() {
        }, Feature.OrderedField);

        Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = DomainFactory.getInstance(SalaryStdApplicationService.class)
                .getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
        // The result can hold null grade or rank ids; callers map a null to 0.
        LOGGER.info("invoke getMinOrMaxGradeAndRankIdFromRel rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
        return minOrMaxGradeAndRankIdFromRel;
    }

    /**
     * 设置超标类型，薪档折算，薪档渗透
     */
    private void setOverStandardTypeAndSalPerAndSalSep(DynamicObject currentRow, BigDecimal amount,
                                                       BigDecimal salaryRatio, BigDecimal salaryPermeability) {
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        long stdScmVid = currentRow.getLong("matchedstdscmv.id");
        // The structure id comes from the first person row, not from the item row, matching how
        // the picker filter works.
        long salaryStructureId = personDys.get(0).getLong("salarystructure.id");
        DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
        // 匹配结果信息map
        Map<String, Map<String, String>> stdScmInfoMap = getStdScmInfoMap(stdScmVid);
        long standardItemId = currentRow.getLong("standarditem.id");
        String stdScmIdStr = String.valueOf(stdScmVid);
        String salStructureIdStr = String.valueOf(salaryStructureId);
        String standardItemIdStr = String.valueOf(standardItemId);
        // 薪酬体系版本id+薪酬结构id+薪酬项目id的复合key
        String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
        Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
        // No info for this combination leaves the over-standard type, percent and penetration rate
        // unchanged on the row.
        if (MapUtils.isEmpty(stdScmInfo)) {
            LOGGER.info("setOverStandardTypeAndSalPerAndSalSep can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
            return;
        }
        // 匹配结果超标控制
        String excessControl = stdScmInfo.get("excesscontrol");
        if (!Strings.isNullOrEmpty(excessControl)) {
            StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
            // Zero stands for "no coefficient" when the row has none.
            stdOverStandardQueryParam.setCoefficientId(coefficientDy != null ? coefficientDy.getLong("id") : 0);
            Map<Long, List<Long>> rangeData = JSON.parseObject(currentRow.getString("salarel"), new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            stdOverStandardQueryParam.setPersonRange(rangeData);
            stdOverStandardQueryParam.setTabId(currentRow.getLong("salarystd.id"));
            stdOverStandardQueryParam.setItemId(currentRow.getLong("standarditem.id"));
            // The item id doubles as the union id, so the single result can be found again by that
            // id in the map built below.
            stdOverStandardQueryParam.setUnionId(Long.toString(currentRow.getLong("standarditem.id")));
            stdOverStandardQueryParam.setAmount(amount);
            stdOverStandardQueryParam.setRateInfo(null);
            List<StdOverStandardQueryParam> params = new ArrayList<>(10);
            params.add(stdOverStandardQueryParam);
            LOGGER.info("before invoke SalaryStdApplicationService params is [{}]", JSON.toJSONString(params));
            List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory.getInstance(SalaryStdApplicationService.class).getOverStandardType(params);

            LOGGER.info("after invoke SalaryStdApplicationService overStandardQueryResults is [{}]", JSON.toJSONString(overStandardQueryResults));
            // Collectors.toMap throws IllegalStateException if two results share a union id. With
            // one parameter sent, one result per id is expected.
            Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
            StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(Long.toString(currentRow.getLong("standarditem.id")));
            if (stdOverStandardQueryResult != null) {
                String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                // The row's seq is 1-based while setValue takes a 0-based row index, hence the -1
                // here and below.
                this.getModel().setValue("overstandardtype", overStandardType, currentRow.getInt("seq") - 1);
            }
        } else {
            // Without excess control configured on the matched scheme entry, any previous
            // over-standard type is cleared.
            this.getModel().setValue("overstandardtype", null, currentRow.getInt("seq") - 1);
        }
        // 匹配结果是否匹配薪等薪级
        String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
        // 匹配原则
        String matchStrategy = stdScmInfo.get("matchstrategy");
        // Percent and penetration are kept when grade-rank matching is on (any non-empty value
        // other than NO) or a match strategy exists; otherwise both are cleared.
        if ((!Strings.isNullOrEmpty(isMatchGradeRank) && !YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
                || !Strings.isNullOrEmpty(matchStrategy)) {
            // 匹配薪等薪级且薪档为空时，薪档折算与薪档渗透率置空
            long gradeId = currentRow.getLong("grade.id");
            // The row's own grade is read here, not a grade re-derived by the caller. With
            // matching flag "1" and no grade on the row, both values are cleared even though they
            // were computed.
            if (gradeId == 0L && "1".equals(isMatchGradeRank)) {
                this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
            } else {
                this.getModel().setValue("salarypercent", salaryRatio, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", salaryPermeability, currentRow.getInt("seq") - 1);
            }
        } else {
            this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
            this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
        }
    }

    /**
     * 根据匹配结果获取超标类型、薪档折算、薪档渗透
     */
    private void getRatioPermeabilityOverStandardTypeAndSet(int rowIndex, DynamicObject currentRow, Boolean useRank,
                                                            String source) {
        // 薪酬标准
        long salaryStdId = currentRow.getLong("salarystd.id");
        // 薪酬项目
        long standardItemId = currentRow.getLong("standarditem.id");
        // A grade or rank id of 0 means the row has no grade or rank selected.
        long gradeId = currentRow.getLong("grade.id");
        long rankId = currentRow.getLong("rank.id");
        // 薪档为空时根据波动关系重新取薪等和薪级
        if (gradeId == 0L) {
            Pair<Long, Long> newGradeAndRankInfo = getNewGradeAndRankInfoByReMatch(currentRow);
            // The re-derived grade and rank are used only for the amount query below and are never
            // written back to the row.
            gradeId = newGradeAndRankInfo.getKey() == null ? 0L : newGradeAndRankInfo.getKey();
            // 未启用薪级时薪级置为0
            if (!useRank) {
                // Unboxes useRank, so the caller must supply a non-null flag whenever the grade is
                // empty.
                rankId = 0L;
            } else {
                rankId = newGradeAndRankInfo.getValue() == null ? 0L : newGradeAndRankInfo.getValue();
            }
        }
        // 查询固定薪酬的参数
        StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        // The union id joins standard, item, grade and rank ids, e.g. "10_20_30_0" for rank-less
        // grade 30.
        String unionId = String.format("%s_%s_%s_%s"
                , currentRow.getLong("salarystd.id")
                , currentRow.getLong("standarditem.id")
                , gradeId
                , rankId);
        stdAmountQueryParam.setUnionId(unionId);
        LOGGER.info("thread is [{}], stdAmountQueryParam is [{}]", Thread.currentThread().getName(), SerializationUtils.toJsonString(stdAmountQueryParam));

        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmount = salaryStdApplicationService.queryAmountAndSalaryCount(Lists.newArrayList(stdAmountQueryParam));
        StdAmountAndSalaryCountQueryResult stdAmountAndSalaryCountQueryResult = null;
        // An empty service answer becomes a blank result, so the minimum, maximum, middle and
        // amount below all fall back to zero.
        if (CollectionUtils.isEmpty(salaryStdAmount)) {
            stdAmountAndSalaryCountQueryResult = new StdAmountAndSalaryCountQueryResult();
            LOGGER.info("salaryStdAmount is null or size = 0");
        } else {
            stdAmountAndSalaryCountQueryResult = salaryStdAmount.get(0);
            LOGGER.info("salaryStdAmount is [{}]", SerializationUtils.toJsonString(stdAmountAndSalaryCountQueryResult));
        }

        // 下限、上限、中点信息
        BigDecimal intervalMin = stdAmountAndSalaryCountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMinAmount();
        BigDecimal intervalMax = stdAmountAndSalaryCountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMaxAmount();
        BigDecimal intervalMiddle = stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount();
        // 波动
        BigDecimal coefficientValue = BigDecimal.ONE;
        DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
        if (Objects.nonNull(coefficientDy)) {
            coefficientValue = coefficientDy.getBigDecimal("coefficientvalue");
        }
        // 币种精度
        DynamicObject currency = CandidateSetSalApplyHelper.getCurrency(currentRow.getLong("currency.id"));
        // Rounding scale for the amount: the currency's amtprecision, or 2 when the currency
        // cannot be loaded.
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
        LOGGER.info("amtPrecision is [{}]", amtPrecision);
        // 固定薪酬
        BigDecimal amount;
        // 来自offer且已有固定薪酬时保留原值，否则按标准金额乘波动重新计算
        boolean isFromOffer = currentRow.getBoolean("isfromoffer");
        // Only a grade or rank change recalculates the amount; for any other source the amount
        // already on the row is used as entered.
        if (!("grade".equals(source) || "rank".equals(source))) {
            amount = currentRow.getBigDecimal("amount");
        } else {
            // Rows flagged isfromoffer that already carry an amount keep it, so a grade change
            // does not overwrite it.
            if (isFromOffer && currentRow.getBigDecimal("amount") != null) {
                amount = currentRow.getBigDecimal("amount");
            } else {
                amount = stdAmountAndSalaryCountQueryResult.getAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getAmount();
                // Standard amount × coefficient, rounded half-up. For example, 8000 × 1.05 with
                // precision 2 gives 8400.00.
                BigDecimal finalAmount = coefficientValue.multiply(amount).setScale(amtPrecision, RoundingMode.HALF_UP);
                LOGGER.info("finalAmount is [{}]", finalAmount);
                amount = finalAmount;
                // The write sits between beginInit and endInit, so it is applied as model
                // initialization rather than a user edit. The cell is then refreshed explicitly
                // with updateView.
                this.getModel().beginInit();
                this.getModel().setValue("amount", finalAmount, rowIndex);
                this.getView().updateView("amount", rowIndex);
                this.getModel().endInit();
            }
        }
        // 薪档折算
        BigDecimal salaryRatio = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, intervalMiddle, coefficientValue);
        // 薪档渗透率
        BigDecimal salaryPermeability = SalaryStdCalculateHelper.calcSalaryPermeability(amount, intervalMin, intervalMax, coefficientValue);
        // 设置超标类型，薪档折算，薪档渗透
        this.setOverStandardTypeAndSalPerAndSalSep(currentRow, amount, salaryRatio, salaryPermeability);

    }


    /**
     * 薪档变更后重新计算或清空相关字段。
     */
    private void setValueAfterChangeGrade(PropertyChangedArgs args) {
        // 变更事件数据
        ChangeData[] changeData = args.getChangeSet();
        // 变更事件当前行数据
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 变更事件当前行序号
        int rowIndex = changeData[0].getRowIndex();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        // 薪档为空时清空薪档折算与薪档渗透率
        if (Objects.isNull(newValue)) {
            // A cleared grade is handed to setGradeAndSalPerAndSalSepIfGradeIsNull, and no
            // recalculation happens.
            setGradeAndSalPerAndSalSepIfGradeIsNull(currentRow);
            return;
        }

        long standardItemId = currentRow.getLong("standarditem.id");
        // 匹配的薪等薪级关系
        String salaryToGradeAndRankRel = currentRow.getString("salarel");
        // A grade chosen on a row with no grade-rank relation is undone. The reset is done under
        // init so it is not handled as a new grade change.
        if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            getModel().beginInit();
            this.getModel().setValue("grade", null, rowIndex);
            getModel().endInit();
            return;
        }

        long salaryStdId = currentRow.getLong("salarystd.id");
        // A row without a salary standard cannot be priced, so the new grade is kept as is.
        if (salaryStdId == 0L) {
            return;
        }
        // 薪酬标准id -> 薪酬项目id -> 是否启用薪级
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getUseRankMap();
        Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
        if (CollectionUtils.isEmpty(flagMap)) {
            LOGGER.info("invoke setValueAfterChangeGrade flagMap is null");
            return;
        }
        Boolean useRank = flagMap.get(standardItemId);
        // For items without ranks the values are recomputed straight away and the rank is forced
        // to 0, since no rank choice is pending. This unboxing also requires a non-null flag.
        if (!useRank) {
            getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
            getModel().beginInit();
            this.getModel().setValue("rank", Long.valueOf(0L), rowIndex);
            getModel().endInit();
        } else {
            // For rank-enabled items the results depend on the rank still to be chosen, so the
            // dependent fields are cleared and redrawn instead of recomputed.
            model.beginInit();
            // 启用薪级时清空定薪记录的部分字段并刷新界面
            this.clearSetSalaryRecordSomeValues(rowIndex);
            this.getView().updateView("rank", rowIndex);
            this.getView().updateView("overstandardtype", rowIndex);
            this.getView().updateView("salarypercent", rowIndex);
            this.getView().updateView("salaryseeprate", rowIndex);
            model.endInit();
        }
        // 只要人员分录有值了，就把固定的一些列锁住
        this.lockItemEntrySomeColumn();
    }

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

    /**
     * showFields reads the map through getFieldMap, and its local variable of the same name
     * shadows this field.
     */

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

    /**
     * Description: 单人候选人定薪申请单编辑页面
     */

    /** Description :候选人定薪 */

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

    /**
     * The form works on a single candidate, so the helpers below always read person row 0 of
     * candsetsalperson and never loop over candidates, except setEscrowStaff.
     */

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

    /*
     * Backs the edit page of a single candidate's salary-setting application, where the first person
     * row (candsetsalperson) owns a list of salary records (persetsalrec). setStandardItem rebuilds
     * those records from the standard salary scheme version valid on the person's effective date,
     * carrying some field values over by standard item; notMatchStdScmVid clears item data when no
     * version is found. Before an operation, validateIsExcessControl looks up each record's
     * excess-control setting by a scheme-structure-item key: hard violations cancel the operation,
     * soft ones ask for confirmation, and closedCallBack reruns the saved operation with a confirm
     * flag. Other helpers filter the adjustment reason picker, hide the toolbar for hyperlink views
     * and warn about draft match results.
     */

    /**
     * 个人设薪申请(编辑页面)
     */

    /**
     * Used to log records whose scheme-structure-item key has no control info.
     */

    /**
     * Record fields that survive when setStandardItem deletes and recreates the rows; values are
     * matched back by standard item id, so an item that is no longer in the scheme loses them.
     */

    /**
     * 按"标准薪酬方案-薪资结构-标准项目"组合键取标准薪酬方案分录上的控制信息
     */
    private Map<String, Map<String, String>> getStdScmInfoMap(Set<Long> stdScmVids) {
        // Keys of the result are the map key, structure id and item id joined by hyphens. For
        // example, scheme 10, structure 20 and item 30 give "10-20-30", which maps to the
        // excesscontrol, ismatchgraderank and matchstrategy strings of that scheme entry.
        Map<Long, DynamicObject> stdScmMap = CandidateSetSalApplyHelper.getStdScmMapByVid(stdScmVids);
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(stdScmMap.size());
        for (Map.Entry<Long, DynamicObject> entry : stdScmMap.entrySet()) {
            DynamicObject stdScmDy = entry.getValue();
            long stdScmId = entry.getKey();
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryEntity) {
                long salStructureId = entryDy.getLong("salstructurent.id");
                long standardItemId = entryDy.getLong("standarditem.id");
                String stdScmIdStr = String.valueOf(stdScmId);
                String salStructureIdStr = String.valueOf(salStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                String key = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                // If two entry rows share a structure and item, the later row overwrites the
                // earlier row's values in the same child map.
                Map<String, String> childMap = resultMap.computeIfAbsent(key,
                        value -> Maps.newHashMapWithExpectedSize(16));
                childMap.put("excesscontrol", entryDy.getString("excesscontrol"));
                childMap.put("ismatchgraderank", entryDy.getString("ismatchgraderank"));
                childMap.put("matchstrategy", entryDy.getString("matchstrategy"));
            }
        }
        return resultMap;
    }

    /**
     * Single-version convenience form that wraps the id in a one-element set.
     */
    private Map<String, Map<String, String>> getStdScmInfoMap(Long stdScmVid) {
        return this.getStdScmInfoMap(Sets.newHashSet(new Long[]{stdScmVid}));
    }

    /**
     * 校验定调薪项目是否超标准<br>
     * 校验不通过返回false,否则返回true
     */
    private boolean validateIsExcessControl(BeforeDoOperationEventArgs args) {
        // Works in two passes: the first gathers every matched version into a set so that
        // getStdScmInfoMap runs one lookup, and the second builds an excess tip per record and
        // sorts it into blocking or warning lists.
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        if (CollectionUtils.isEmpty(personDys)) {
            return true;
        }
        Set<Long> stdScmVids = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject personDy : personDys) {
            DynamicObjectCollection recordDys = personDy.getDynamicObjectCollection("persetsalrec");
            for (DynamicObject recordDy : recordDys) {
                // The set drops duplicates, so each version is fetched only once however many
                // records share it.
                stdScmVids.add(recordDy.getLong("matchedstdscmv.id"));
            }
        }
        if (CollectionUtils.isEmpty(stdScmVids)) {
            return true;
        }
        Map<String, Map<String, String>> stdScmInfoMap = getStdScmInfoMap(stdScmVids);

        List<String> excErrorMsgList = new ArrayList<>(10);
        List<String> noExcErrorMsgList = new ArrayList<>(10);
        for (DynamicObject personDy : personDys) {
            // The structure comes from the person row, not the record, so a record's key matches
            // only if the scheme lists the item under the person's structure.
            long salaryStructureId = personDy.getLong("salarystructure.id");
            DynamicObjectCollection recordDys = personDy.getDynamicObjectCollection("persetsalrec");
            if (CollectionUtils.isEmpty(recordDys)) {
                continue;
            }
            for (DynamicObject recordDy : recordDys) {
                long standardItemId = recordDy.getLong("standarditem.id");
                long stdScmVidId = recordDy.getLong("matchedstdscmv.id");
                String overStandardType = recordDy.getString("overstandardtype");
                String stdScmIdStr = String.valueOf(stdScmVidId);
                String salStructureIdStr = String.valueOf(salaryStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
                if (MapUtils.isEmpty(stdScmInfo)) {
                    LOGGER.info("validateIsExcessControl can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
                    continue;
                }
                String excessControl = stdScmInfo.get("excesscontrol");
                String name = personDy.getString("name");
                String employeeno = personDy.getString("employeeno");
                String itemName = recordDy.getString("standarditem.name");
                // When the helper returns no tip, the record raises nothing and is passed over.
                String excessControlTip = CommonHcdmBizHelper.getExcessControlTip(excessControl, overStandardType, name, employeeno, itemName);
                if (StringUtils.isEmpty(excessControlTip)) {
                    continue;
                }
                // Only the CANNOT_EXCCONTROL code blocks the operation; any other control code
                // that yields a tip is a warning the user may accept.
                if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
                    excErrorMsgList.add(excessControlTip);
                } else {
                    noExcErrorMsgList.add(excessControlTip);
                }
            }
        }
        // Blocking messages take precedence: one is shown as an error notification and several as
        // an operation-result form. In both cases the operation is cancelled and any warnings are
        // never shown.
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            args.setCancel(true);
            return false;
        } else if (excErrorMsgList.size() > 1) {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    "",
                    ResManager.loadKDString("定调薪项目已超标准。", "SingleCandidateSetSalApplicationEdit_29", "swc-hcdm-formplugin", new Object[0]),
                    excErrorMsgList);
            this.getView().showForm(parameters);
            args.setCancel(true);
            return false;
        }
        //存在允许超标的项目超标时，弹出确认框
        if (noExcErrorMsgList.size() >= 1) {
            // The source is cast to FormOperate. The confirm flag is set only by closedCallBack
            // when it re-invokes the operation, so on that second pass the warnings count as
            // accepted and the method returns true.
            FormOperate formOperate = (FormOperate) args.getSource();
            OperateOption option = formOperate.getOption();
            RefObject<String> refObject = new RefObject<>();
            boolean hasFlag = option.tryGetVariableValue("flag_confirm_change", refObject);
            if (hasFlag) {
                return true;
            }
            // The operation is cancelled and its key kept in the page cache, because
            // closedCallBack needs the key to run the same operation again after the dialog
            // closes.
            args.setCancel(true);
            this.getView().getPageCache().put("operateKey", formOperate.getOperateKey());
            FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                    new CloseCallBack(this, "callbackid_noexcesscontrol"),
                    "",
                    ResManager.loadKDString("定调薪项目已超标准，是否继续？", "SingleCandidateSetSalApplicationEdit_30", "swc-hcdm-formplugin", new Object[0]),
                    noExcErrorMsgList);
            this.getView().showForm(operationConfirmParameter);
            // Returns false while the confirm dialog is open; the operation continues only through
            // closedCallBack.
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        //NOSONAR
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Any non-Boolean return data, including null, ends the callback here.
        if (!(returnData instanceof Boolean)) {
            return;
        }
        switch (actionId) {
            case "callbackid_noexcesscontrol":
                // A fresh option carries the confirm flag that lets validateIsExcessControl pass.
                // confirm_submiteffect is moved from the page cache into the option and removed,
                // so a later run does not reuse it.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("flag_confirm_change", Boolean.TRUE.toString());
                IPageCache pageCache = getPageCache();
                operateOption.setVariableValue("confirm_submiteffect", pageCache.get("confirm_submiteffect"));
                pageCache.remove("confirm_submiteffect");
                String operateKey = this.getView().getPageCache().get("operateKey");
                // Relies on the operateKey that validateIsExcessControl stored before opening the
                // dialog.
                this.getView().invokeOperation(operateKey, operateOption);
                break;
            default:
                break;
        }
    }

    private void beforeF7SelectSalaryAdjRsn(BeforeF7SelectEvent evt) {
        // The picker does not open until an organization is set, since the permission filter needs
        // org.id. Otherwise the list is limited to audited (status C), enabled reasons of the
        // DECATTRTYPE attribution type.
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("org"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin", new Object[0]));
        } else {
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("attributiontype", "=", AdjAttributionType.DECATTRTYPE.getCode()));
            // 权限过滤
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn", Long.valueOf(this.getModel().getDataEntity().getLong("org.id")));
            // A null permission filter leaves the list restricted only by status, enable and
            // attribution type.
            if (null != baseDataFilter) {
                qFilter.and(baseDataFilter);
            }
            ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
            showSalaryStructureParam.getListFilterParameter().setFilter(qFilter);
        }
    }

    private DynamicObject getStdScmVid(List<DynamicObject> list) {
        // Picks one version: null for empty input and the only element for a single one. With
        // several, it returns the first whose createorg matches the form's org, or null when there
        // is no org or no match.
        if (CollectionUtils.isEmpty(list))
            return null;
        if (list.size() == 1)
            return (DynamicObject) list.get(0);
        if (null == this.getModel().getDataEntity().get("org"))
            return null;
            for (DynamicObject dy : list) {
                if (dy.getLong("createorg.id") == this.getModel().getDataEntity().getLong("org.id")) //NOSONAR
                    return dy;
            }
        return null;
    }

    /**
     * 设置标准项目
     */
    private void setStandardItem() {
        this.setStandardItem(null);
    }

    /**
     * 设置标准项目
     */
    private void setStandardItem(String key) {
        // Only the first person row is read, and its records are rebuilt as a whole.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        //不可添加项目时不填充
        if (!CandidateSetSalApplyHelper.isCanAddItem(personDy)) {
            return;
        }
        long structId = personDy.getLong("salarystructure.id"); // NOSONAR
        Date setSalDate = personDy.getDate("setsalaryeffdt");
        long stdScmBoid = personDy.getLong("stdscmvid.id");
        // stdscmvid.id holds the scheme id that matchVidDynByDate resolves to the version valid on
        // setsalaryeffdt.
        DynamicObject stdScmVidDyn = HisDynMatchVersionHelper.matchVidDynByDate(setSalDate, stdScmBoid,
                "hcdm_stdscm");
        //未匹配到标准薪酬方案
        if (stdScmVidDyn == null) {
            // A null index sends the no-match handling down its whole-entry path rather than
            // naming a row.
            notMatchStdScmVid(null, key);
            return;
        }
        //按标准项目缓存需要回写的字段值
        DynamicObjectCollection itemEntryEntity = this.getModel().getEntryEntity("persetsalrec");
        // Example: a record for item 30 with remark "x" and issend true is stored under 30, and
        // after the rebuild the new row for item 30 gets both values back. Rows with no item (id
        // 0) are not saved.
        Map<Long, Map<String, Object>> oldValMap = Maps.newHashMapWithExpectedSize(itemEntryEntity.size());
        for (DynamicObject itemEntry : itemEntryEntity) {
            long itemId = itemEntry.getLong("standarditem.id");
            if (itemId == 0L) {
                continue;
            }
            HashMap<String, Object> valueMap = Maps.newHashMapWithExpectedSize(rollbackFileds.size());
            //缓存需要回写的内容
            for (String filed : rollbackFileds) {
                valueMap.put(filed, itemEntry.get(filed));
            }
            oldValMap.put(itemId, valueMap);
        }

        DynamicObjectCollection officeSlyItems = stdScmVidDyn.getDynamicObjectCollection("entryentity");
        // All records are deleted before the rebuild, so any field not in rollbackFileds and not
        // set again from the scheme is lost. updateCache runs after the delete and before new rows
        // are created.
        this.getModel().deleteEntryData("persetsalrec");

        this.getModel().updateCache();

        // If the version has no entries, the records stay empty and the grid is neither reset nor
        // refreshed.
        if (!SWCListUtils.isEmpty(officeSlyItems)) {
            for (DynamicObject officeSlyItem : officeSlyItems) {
                // 只保留启用的、属于本薪资结构的标准项目
                if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")
                        && officeSlyItem.getLong("salstructurent.id") == structId) {
                    int rowIndex = this.getModel().createNewEntryRow("persetsalrec");
                    // The show-tip flag is true only when key is setsalaryeffdt, and false for the
                    // no-argument call or any other key. It is set before standarditem and
                    // matchedstdscmv are written on the new row.
                    ShowMatchTipHelper.setShowTipFlag(this.getView(), StringUtils.equals(key, "setsalaryeffdt")
                            ? Boolean.TRUE : Boolean.FALSE);
                    this.getModel().setValue("standarditem", officeSlyItem.get("standarditem"), rowIndex);
                    this.getModel().setValue("matchedstdscmv", stdScmVidDyn, rowIndex);

                    //回写
                    Map<String, Object> valMap = oldValMap.get(officeSlyItem.getLong("standarditem.id"));
                    if (!CollectionUtils.isEmpty(valMap)) {
                        for (String filed : rollbackFileds) {
                            this.getModel().setValue(filed, valMap.get(filed), rowIndex);
                        }
                    }
                }
            }

            //重置分页
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("persetsalrec");
            // Since the rows were replaced, the grid goes back to page 1 when it was showing a
            // later page.
            Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
            if (null != currentPageIndex && currentPageIndex > 1) {
                entryGrid.getEntryState().setCurrentPageIndex(1);
            }
            this.getView().updateView("persetsalrec");
        }
    }

    private void notMatchStdScmVid(Integer index, String key) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        // With a row index, the message names the 1-based row, so index 2 reads as row 3. Without
        // one, the general message is not shown when the trigger is setsalaryeffdt and records
        // still exist.
        if (index != null) {
            String msg = ResManager.loadKDString("第{0}行：{1}，相关字段会被清空。",
                    "SingleCandidateSetSalApplicationEdit_44", "swc-hcdm-formplugin", new Object[]{index + 1, StdTabNotFoundType.NOSTDSCM_INBSED.getLocaleName().loadKDString()});
            this.getView().showTipNotification(msg);
        } else {
            if (!StringUtils.equals(key, "setsalaryeffdt") || entryEntity.size() == 0) {
                this.getView().showTipNotification(StdTabNotFoundType.NOSTDSCM_INBSED.getLocaleName().loadKDString() + "。");
            }
        }
        //清空标准项目相关信息并重算合计
        this.clearItemInfoFromStdScm(index);
        // In every case clearItemInfoFromStdScm gets the same index (null means all records), and
        // the totals are recalculated afterwards.
        this.calTotalAmount();
    }

    /**
     * 根据标准薪酬方案id查询已审核的标准薪酬方案信息
     */
    private DynamicObject getStdScm(long stdscmId) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        // Reads only an audited (status C) scheme with this id and returns whatever queryOne gives
        // when none matches.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("id", "=", Long.valueOf(stdscmId)));
        return service.queryOne("id, entryentity, entryentity.salstructurent, standarditem, entryentity.standarditem.enable, salarystandard.frequency, salarystandard.currency", new QFilter[]{qFilter});
    }

    /**
     * 超链接查看工具栏不显示
     */
    private void setViewBtnFromHyperLink() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object datasource = formShowParameter.getCustomParam("datasource");
        // The toolbar is hidden only when the datasource custom parameter is adjrecordview.
        if (ObjectUtils.isNotEmpty(datasource) && "adjrecordview".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
        }
    }

    /**
     * 对暂存单据提示定调薪项目的标准匹配结果
     */
    private void showTipForItemMatchResult() {
        IPageCache pageCache = this.getView().getPageCache();
        String isTip = pageCache.get("is_tip");
        boolean isDraft = getModel().getDataEntity().getBoolean("isdraft");
        // 只对暂存的单据生效
        if (!StringUtils.equals(isTip, "1") && isDraft) {
            pageCache.put("is_tip", "1");
        } else {
            return;
        }
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);

        if (personDy == null) {
            return;
        }
        DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
        // With no records, it only checks whether a scheme version exists on the effective date
        // and warns when none does; a missing date or a zero scheme id skips even that check.
        if (setSalaryRecords.size() == 0) {
            Date setSalDate = personDy.getDate("setsalaryeffdt");
            Long stdScmBoid = personDy.getLong("stdscmvid.id");
            if (setSalDate != null && stdScmBoid != null && stdScmBoid != 0L) {
                DynamicObject stdScmVidDyn = HisDynMatchVersionHelper.matchVidDynByDate(setSalDate, stdScmBoid,
                        "hcdm_stdscm");
                if (stdScmVidDyn == null) {
                    // 未匹配到有效的标准薪酬方案
                    this.getView().showTipNotification(StdTabNotFoundType.NOSTDSCM_INBSED.getLocaleName().loadKDString() + "。");
                }
            }
            return;
        }
        // Match results are keyed first by candidate id, then by standard item id.
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = this.getMatchResultMap(null);
        if (matchResultMap == null) {
            return;
        }
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        if (salaryStdMatchResultMap == null) {
            return;
        }
        for (DynamicObject setSalaryRecord : setSalaryRecords) {
            long standardItemId = setSalaryRecord.getLong("standarditem.id");
            if (standardItemId != 0L) {
                SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
                StdTabNotFoundType notFoundType = salaryStdMatchResult.getStdTableNotFoundType();
                // Only STD_UNUSEABLE results produce a tip, and the record's seq is passed as the
                // row number for the message.
                if (notFoundType != StdTabNotFoundType.STD_UNUSEABLE) {
                    continue;
                }
                DecAdjApprFormUtils.showTipNotificationByMatchResult(this.getView(), salaryStdMatchResult,
                        setSalaryRecord.getString("standarditem.name"), setSalaryRecord.getInt("seq"));
            }
        }
    }

}
