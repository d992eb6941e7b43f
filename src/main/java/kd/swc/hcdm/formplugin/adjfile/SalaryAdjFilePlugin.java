/*
 * Drives the salary adjustment file form: it loads the file's status from the file id passed in
 * the show parameter and uses it to set the toolbar buttons and the right sidebar, and it opens
 * the summary page and each file part into their containers. The same steps run again through
 * refresh after any successful submit, unsubmit or audit, so the page always shows the latest
 * status. Toolbar operations are placeholder operations: afterDoOperation maps each one to a real
 * operation on the base-info entity. beforeDoOperation can cancel a submit while base info is
 * unsaved, and can cancel an audit when the person's certificate check fails.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪档案总的插件
 */
public class SalaryAdjFilePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SalaryAdjFilePlugin.class);

    /**
     * Key of the container the right-side page is opened into. Its visibility is set through the
     * separate "rightap" key in initSideBar.
     */
    private final String AP_RIGHT_SIDEBAR = "sideap";
    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String BAR_AUDIT = "bar_audit";

    /**
     * Form operation keys fired by the toolbar. They do no work themselves; afterDoOperation runs
     * the entity operations "submit", "unsubmit" and "audit" in their place.
     */
    private static final String OP_SUBMIT = "donothing_submit";
    private static final String OP_UNSUBMIT = "donothing_unsubmit";
    private static final String OP_AUDIT = "donothing_effect";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String fileId = getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // initToolBar has no case for "D", so this line is the only place where the three buttons
        // get hidden for that status. For "E" the buttons are hidden here and again in
        // initToolBar.
        if (adjFileStatu.equals("D") || adjFileStatu.equals("E")) {
            getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT);
        }
        initToolBar();
        initSummaryPage();
        initAllPartOfAdjFilePage();
        initSideBar();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_cancel":
                // The cancelled part's entity id travels in the operation option's "var_entityid"
                // variable, which cancelAndRefresh reads.
                cancelAndRefresh(args);
                break;
            case "donothing_addnew":
                getView().showForm(DecAdjRecordRevisionHelper.partAddnew(getFileId()));
                break;
            case OP_SUBMIT:
                invokeFileOp("submit");
                break;
            case OP_UNSUBMIT:
                invokeFileOp("unsubmit");
                break;
            case OP_AUDIT:
                invokeFileOp("audit");
                break;
            case "donothing_refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    private void refresh() {
        String fileId = getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // Stores the fresh status in the show parameter's "status" custom param before the pages
        // are rebuilt, so later reads of that param see the current value. beforeBindData does not
        // set it.
        getView().getFormShowParameter().setCustomParam("status",adjFileStatu);
        if (adjFileStatu.equals("D") || adjFileStatu.equals("E")) {
            getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT);
        }
        initToolBar();
        initSummaryPage();
        initAllPartOfAdjFilePage();
        initSideBar();
    }

    /**
     * 初始化工具栏
     */
    private void initToolBar() {
        String fileId = getFileId();
        String fileStatus = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // Status "A" shows only submit, "B" shows unsubmit and audit, and "C" and "E" hide all
        // three. Any other value, including "D", leaves the buttons as they already are.
        switch (fileStatus) {
            case "A":
                getView().setVisible(Boolean.TRUE, new String[] { BAR_SUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_UNSUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_AUDIT });
                break;
            case "B":
                getView().setVisible(Boolean.FALSE, new String[] { BAR_SUBMIT });
                getView().setVisible(Boolean.TRUE, new String[] { BAR_UNSUBMIT });
                getView().setVisible(Boolean.TRUE, new String[] { BAR_AUDIT });
                break;
            case "C":
                getView().setVisible(Boolean.FALSE, new String[] { BAR_SUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_UNSUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_AUDIT });
                break;
            case "E":
                getView().setVisible(Boolean.FALSE, new String[] { BAR_SUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_UNSUBMIT });
                getView().setVisible(Boolean.FALSE, new String[] { BAR_AUDIT });
             break;
            default:
            break;
        }
    }

    /**
     * 调用档案的提交、撤销提交或者审核操作
     */
    private void invokeFileOp(String opName) {
        // Read in the finally block, so the page refreshes only after a successful run. Every
        // early return and the exception path clear the flag first.
        boolean isValidateSucess = true;
        try {
            String entityId = SalaryAdjFilePartEnum.baseInfo.getEntityId();
            String fileId = getFileId();
            // The operation always runs on one id. A null or non-numeric file id throws
            // NumberFormatException, and the catch below turns it into the generic failure notice.
            Object[] ids = new Object[] { Long.valueOf(fileId) };
            OperationResult operationResult =
                (OperationResult)OperationServiceHelper.executeOperate(opName, entityId, ids, OperateOption.create());
            if (!operationResult.isSuccess()) {
                isValidateSucess = false;
                // A failed result shows its own validation messages, and the page is not
                // refreshed.
                getView().showOperationResult(operationResult);
                return;
            }

            String message = operationResult.getMessage();
            if (operationResult.isShowMessage() && message != null) {
                getView().showOperationResult(operationResult);
                // After a successful audit that has a message to show, a certificate warning or
                // error tip for "hcdm_adjfileinfo" is shown as well.
                if ("audit".equals(opName)){
                    SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W","hcdm_adjfileinfo",getView());
                }
            }
        } catch (Exception e) {
            log.info("failure of submit file -> error message : {}", e);
            getView().showErrorNotification(
                ResManager.loadKDString("操作失败。", "SingleAddPersonFilePlugin_10", "swc-hsas-formplugin", new Object[0]));
            isValidateSucess = false;
            return;
        } finally {
            if (isValidateSucess) {
                refresh();
            }
        }
    }

    /**
     * 取消后重新显示对应分栏的页面
     */
    private void cancelAndRefresh(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        String entityId = option.getVariableValue("var_entityid");
        FormShowParameter formShowParameter =
            AdjFileFormHelper.getFormShowParameterByEntityId(entityId, getView().getFormShowParameter());
        // A BaseShowParameter result leaves the part exactly as it is. A null result does not
        // match instanceof, so it falls through and hides the part's container.
        if (formShowParameter instanceof BaseShowParameter) {
            return;
        }

        SalaryAdjFilePartEnum salaryAdjFilePartEnum = SalaryAdjFilePartEnum.getEnumByEntityId(entityId);
        boolean visible = formShowParameter != null;
        getView().setVisible(visible, salaryAdjFilePartEnum.getTargetKey());
        // The part is made collapsible and expanded (isCollapse false) before its form is shown
        // again.
        setCollapseAble(getView(), salaryAdjFilePartEnum.getTargetKey(), true, false);
        if (visible) {
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 获取页面参数中的档案id
     */
    private String getFileId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Returns null when the opener did not set the file id. Callers that reach Long.parseLong
        // or Long.valueOf depend on it being numeric.
        return (String)formShowParameter.getCustomParam("key_custom_param_fileid");
    }

    /**
     * 初始化侧边栏，档案状态为C或D时才显示侧边栏
     */
    private void initSideBar() {
        // The "rightap" container is hidden for every status other than "C" or "D", so the right
        // page is opened only when the sidebar is shown.
        if (isShowSideBar()) {
            getView().setVisible(Boolean.TRUE, new String[] {"rightap"});
            showRightSideBar();
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"rightap"});
        }
    }

    /**
     * 判断档案状态是否为C或D，是则显示侧边栏
     */
    private boolean isShowSideBar() {
        String fileId = getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // Comparison goes through SWCStringUtils, so a null status gives false here instead of
        // throwing.
        return SWCStringUtils.equals(adjFileStatu, "C")
            || SWCStringUtils.equals(adjFileStatu, "D");
    }

    /**
     * 在侧边栏中显示右侧页面
     */
    private void showRightSideBar() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fileId = (String)formShowParameter.getCustomParam("key_custom_param_fileid");
        FormShowParameter right = new FormShowParameter();
        right.setFormId("hcdm_filerightpage");
        // The file id is passed twice, as the file id param and as "currentObjectPKId". The
        // history-page flag is copied from this form's own show parameter.
        right.setCustomParam("key_custom_param_fileid", fileId);
        right.setCustomParam("hsbs_entitytype_id", "1020");
        right.setCustomParam("currentObjectPKId", fileId);
        right.setCustomParam("isHistoryPage", formShowParameter.getCustomParam("isHistoryPage"));
        OpenStyle openStyle = right.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(AP_RIGHT_SIDEBAR);
        getView().showForm(right);
    }

    /**
     * 显示定调薪汇总页面
     */
    private void initSummaryPage() {
        FormShowParameter summaryFormShowParameter =
            AdjFileFormHelper.getSummaryFormShowParameter(getView().getFormShowParameter(),"summary");
        // The summary page's page id is cached before the form is shown, so other code can locate
        // the summary page through AdjFileCacheHelper.
        AdjFileCacheHelper.putSummaryPageCache(summaryFormShowParameter.getPageId());
        getView().showForm(summaryFormShowParameter);
    }

    /**
     * 初始化定调薪档案的各个分栏
     */
    private void initAllPartOfAdjFilePage() {
        SalaryAdjFilePartViewEnum[] allParts = SalaryAdjFilePartViewEnum.values();
        for (SalaryAdjFilePartViewEnum salaryAdjFilePartEnum : allParts) {
            FormShowParameter param = AdjFileFormHelper.buildSalaryAdjFilePage(salaryAdjFilePartEnum,
                getView().getFormShowParameter());
            // Parts built as a BaseShowParameter are not collapsible. A null param is not a
            // BaseShowParameter, so its container is marked collapsible and then hidden on the
            // next lines.
            boolean isCollapseAble = !(param instanceof BaseShowParameter);

            setCollapseAble(getView(), salaryAdjFilePartEnum.getTargetKey(), isCollapseAble, false);
            // Only visible parts are put in the page cache and shown. For example, a part whose
            // builder returns null gets no cache entry and no form.
            boolean visible = null != param;
            getView().setVisible(visible, salaryAdjFilePartEnum.getTargetKey());
            if (visible) {
                AdjFileCacheHelper.putPageCache(getView(), salaryAdjFilePartEnum, param);
                getView().showForm(param);

            }
        }
    }

    private void setCollapseAble(IFormView view, String targetKey, boolean isCollapseAble, boolean isCollapse) {
        // The target key must name a Container control, or the cast fails. Passing isCollapse
        // false leaves the container expanded.
        Container container = (Container)view.getControl(targetKey);
        container.setCollapseable(isCollapseAble);
        container.setCollapse(isCollapse);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs){
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();

        //提交单据前校验定调薪档案基本信息是否保存
        if (StringUtils.equals(OP_SUBMIT, formOperate.getOperateKey())) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String adjFileModifyCacheKey = "hcdm_adjfileinfo";
            // Only the presence of the cache entry is checked. A stored Boolean.FALSE still counts
            // as unsaved base info and blocks the submit.
            Boolean adjFileModifyCache = pageCache.get(adjFileModifyCacheKey, Boolean.class) != null;
            if (adjFileModifyCache) {
                this.getView().showTipNotification(ResManager.loadKDString("定调薪档案基本信息没有保存，不能进行提交操作。", "SalaryAdjFilePlugin_4", "swc-hcdm-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }

        if (OP_AUDIT.equals(formOperate.getOperateKey())) {
            String entityId = SalaryAdjFilePartEnum.baseInfo.getEntityId();
            String fileId = getFileId();
            // With no file id there is nothing to verify, and the audit goes ahead without the
            // certificate check.
            if (SWCStringUtils.isEmpty(fileId)) {
                return;
            }
            // 校验证件号码
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
            QFilter filter = new QFilter("id", "=", Long.parseLong(fileId));
            QFilter[] filters = {filter};
            DynamicObject[] files = serviceHelper.query(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), filters);
            // Each queried file yields its "person" object. The query filters on one id, so the
            // list holds at most one person.
            List<DynamicObject> persons = Arrays.stream(files).map(file -> file.getDynamicObject("person")).collect(Collectors.toList());
            Map<String,Object> veryfiResult = null;
            try {
                veryfiResult = AdjFileCertCommonHelper.verifyCert(persons);
            } catch (KDBizException ex) {
                // verifyCert raising KDBizException cancels the audit and shows the ENCODE notice
                // with the exception's message. The return keeps the null result below from being
                // read.
                beforeDoOperationEventArgs.setCancel(true);
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                getView().showForm(HRCertCommonHelper.getFormShowParameter(noticeType , null, ex.getMessage()));
                return;
            }

            Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
            String message = (String) veryfiResult.get("message");
            String showMessageType = (String)((Map)veryfiResult.get("msg")).get("showMessageType");
            // The audit is cancelled only when the nested "msg" map's showMessageType is "1" and
            // the message is non-empty. Any other type, or an empty message, lets the audit go
            // ahead.
            if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                beforeDoOperationEventArgs.setCancel(true);
                getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName() , null, null));
            }
        }
    }
}
