/*
 * This list plugin serves salary adjustment approval bills (hcdm_adjapprbill). For each page of
 * rows, beforePackageData counts confirm statistics for every bill id in a single service call and
 * stores the map in GlobalParam. packageData then reads that map for each cell to fill the six
 * count columns. Bill number links open the approval form, and the new operation is replaced by a
 * checked custom open of a blank bill. Submit operations are blocked when the certificate count
 * check fails. After a successful submit, the list polls for workflow approval records before it
 * refreshes.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjApprovalBillList extends HCDMBaseFixedFieldListPlugin {
    private static Log logger = LogFactory.getLog(AdjApprovalBillList.class);

    /**
     * 调薪申请单服务类
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * Key under which beforePackageData hands the page's statistics to packageData.
     * beforePackageData must run first; if no map is stored, packageData leaves every cell
     * unchanged.
     */
    private static final String CONFIRMSTATISTIC_CACHE_KEY = "confirmStatisticCache";

    @Override
    protected List<String> getFixFieldList () {
        // Fields the base plugin treats as fixed on this list.
        List<String> fixFieldList = new ArrayList<>();
        fixFieldList.add("billno");
        fixFieldList.add("billname");
        return fixFieldList;
    }

    public void beforePackageData(BeforePackageDataEvent event) {
        // All ids on the page are collected so the statistics need one service call per page
        // instead of one per row.
        DynamicObjectCollection rows = event.getPageData();
        // 获取当前页的所有申请单id
        List<Long> billIds = rows.stream()
                .map(object -> object.getLong("id"))
                .collect(Collectors.toList());
        // 此处获取整页数据统计缓存 后续按行取值
        Map<Long, Map<String, Integer>> confirmStatisticMap = adjApprovalApplicationService.countAdjConfirmStatistic(billIds, null);
        GlobalParam.set(CONFIRMSTATISTIC_CACHE_KEY, confirmStatisticMap);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        Long billId = evt.getRowData().getLong("id");
        // Unchecked cast of the map stored by beforePackageData.
        Map<Long, Map<String, Integer>> confirmStatisticMap = (Map) GlobalParam.get(CONFIRMSTATISTIC_CACHE_KEY);
        if (confirmStatisticMap == null) {
            return;
        }
        // A bill id missing from the map gets a map whose only key is the empty string. Every
        // getOrDefault below then returns 0, so that row shows 0 in all six columns.
        Map<String, Integer> confirmStatistic = confirmStatisticMap.getOrDefault(billId, Collections.singletonMap("",0));
        // Each column key is also its statistic key. Columns not listed keep their default value.
        switch (columnDesc.getKey()){
            case "hassent":
                evt.setFormatValue(confirmStatistic.getOrDefault("hassent", 0));
                break;
            case "notsent":
                evt.setFormatValue(confirmStatistic.getOrDefault("notsent", 0));
                break;
            case "offlineconfirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("offlineconfirmed", 0));
                break;
            case "confirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("confirmed", 0));
                break;
            case "refused":
                evt.setFormatValue(confirmStatistic.getOrDefault("refused", 0));
                break;
            case "unconfirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("unconfirmed", 0));
                break;
            default:
                break;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the bill number link is handled. The default link action is cancelled, and the bill
        // is opened through AdjApprovalFormUtils instead.
        if (fieldName.equals("billno")) {
            args.setCancel(true);
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
            // Reloads the bill by primary key. A bill deleted since the list was loaded shows a
            // tip instead of an open attempt.
            DynamicObject adjApprBill = billHelper.queryOne(primaryKeyValue);
            if (adjApprBill == null) {
                getView().showTipNotification(ResManager.loadKDString("员工定调薪申请单被删除，已不存在该单据。", "AdjApprovalBillList_01", "swc-hcdm-formplugin"));
                return;
            }
            BillShowParameter billShowParameter = AdjApprovalFormUtils.createApprovalForm(getView(), primaryKeyValue);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * After do operation.
     *
     * @param args the args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // unsubmit and donothing_submiteffect refresh at once on success. submit goes through
        // afterSubmitRefreshPage, which waits for approval records to appear.
        switch (operateKey) {
            case "submit":
                afterSubmitRefreshPage(args, source);
                break;
            case "unsubmit":
            case "donothing_submiteffect":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;

        }
    }

    /**
     * After submit refresh page.
     *
     * @param args   the args
     * @param source the source
     */
    //提交后检查是否已生成审批记录，有记录后刷新页面
    private void afterSubmitRefreshPage(AfterDoOperationEventArgs args, FormOperate source) {
        if (args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            // 提交成功查询单据的审批记录，最多重试5次
            List<Long> selectedRowIdList =
                    listSelectedData.stream().map(listSelectedRow -> (Long) listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
            // Trace: the first query finds nothing, so retryTimes becomes 2 and the thread sleeps
            // 600 ms. Later empty attempts sleep 900, 1200, 1500 and 1800 ms. After the fifth
            // query retryTimes is 6 and the loop ends without a refresh, after about 6 s of
            // blocking.
            int retryTimes = 1;
            try {
                do {
                    List<IApprovalRecordGroup> allApprovalRecordList = new ArrayList<>(selectedRowIdList.size());
                    List<IApprovalRecordGroup> approvalRecordList = null;
                    for (Long pkId : selectedRowIdList) {
                        approvalRecordList = WorkflowServiceHelper.getAllApprovalRecord(pkId.toString());
                        allApprovalRecordList.addAll(approvalRecordList);
                    }
                    // One record for any selected bill is enough to refresh the whole list.
                    if (CollectionUtils.isNotEmpty(allApprovalRecordList)) {
                        getView().invokeOperation("refresh");
                        logger.info("retryTimes is {} , page refresh", retryTimes);
                        return;
                    } else {
                        retryTimes++;
                        Thread.sleep(300 * retryTimes);
                        logger.info("retryTimes is {}", retryTimes);
                    }
                } while (retryTimes <= 5);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is only logged, and the list is
                // not refreshed.
                logger.error("retryTimes is {} error message is {}", retryTimes, e.getMessage());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //标记操作来自列表页
        source.getOption().setVariableValue("listpageflag", "true");
        switch (operateKey) {
            case "new": {
                //取消默认新增操作，改为自行打开单据
                args.setCancel(true);
                //校验证书个数是否超限额
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    return;
                }
                //校验编码规则，出错时显示报错
                String errorMessage = checkCodeRule();
                if (StringUtils.isNotEmpty(errorMessage)){
                    this.getView().showErrorNotification(errorMessage);
                    return;
                }
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setStatus(OperationStatus.ADDNEW);
                billShowParameter.setFormId("hcdm_adjapprbill");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setParentPageId(this.getView().getPageId());
                //新增申请单时传入默认属性分类
                billShowParameter.setCustomParam("attributiontype", AdjAttributionType.DECATTRTYPE.getCode());
                // 取第一条根据权限过滤后的调薪字段配置
                long orgId = RequestContext.get().getOrgId();
                // Gets the first field configuration for that attribution type that the user may
                // access in the current org. Its id is passed to the new bill.
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService.getFirstAdjFieldCfgWithPerm(orgId,
                        AdjAttributionType.DECATTRTYPE.getCode());
                billShowParameter.setCustomParam("adjfieldcfgid", adjFieldCfgWithPerm.getLong("id"));
                this.getView().showForm(billShowParameter);
                break;
            }
            case "submit":
            case "donothing_submiteffect":{
                //校验证书个数是否超限额
                if(!AdjFileCertCommonHelper.verifyCertCount(this.getView())){
                    args.setCancel(true);
                }
                break;
            }
            default:break;
        }
    }

    private String checkCodeRule() {
        String errorMessage = null;
        SWCDataServiceHelper serviceHelper =
                new SWCDataServiceHelper("hcdm_adjapprbill");
        // An empty bill object is enough to ask the code rule service for a number. The message of
        // any exception becomes the returned error; otherwise the result is null.
        DynamicObject adjApprBillDyObj = serviceHelper.generateEmptyDynamicObject();
        try {
            //后台校验编码
            CodeRuleServiceHelper.readNumber("hcdm_adjapprbill", adjApprBillDyObj, null);
        } catch (Exception e) {
            logger.error(e);
            //拿到后台的错误数据并显示在前台
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }
}
