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
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyService;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;

/**
 * 单人候选人定薪申请编辑插件。
 */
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
        DynamicObject orgDy = (DynamicObject)model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = (DynamicObject)model.getDataEntity().getDynamicObject("country");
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

}
