package kd.swc.hcdm.formplugin.adjapprbill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单打开工具
 * Builds the show parameters that open adjustment bills (hcdm_adjapprbill).
 */
public class AdjApprovalFormUtils {

    private static final String ENTITY_ADJAPPRBILL = "hcdm_adjapprbill";

    private AdjApprovalFormUtils() {
    }

    /**
     * 打开已有申请单的参数：新页签打开，暂存的单据可编辑，其他状态只查看；自定义参数带单据的归属类型
     * （取自定调薪原因，没有原因时为定薪）和调整字段配置，与新增单据时一致。
     * The show parameter of an existing bill: in a new tab, editable while the bill is a draft
     * (auditstatus A), else for viewing; its custom params carry the bill's attribution type and
     * field configuration, as a new bill's do.
     *
     * @param view 打开单据的页面
     * @param pk   申请单id
     * @return 申请单的打开参数
     */
    public static BillShowParameter createApprovalForm(IFormView view, Object pk) {
        DynamicObject bill = new SWCDataServiceHelper(ENTITY_ADJAPPRBILL)
                .queryOne("id,auditstatus,salaryadjrsn.attributiontype,adjfieldcfg", pk);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(ENTITY_ADJAPPRBILL);
        billShowParameter.setPkId(pk);
        billShowParameter.setStatus("A".equals(bill.getString("auditstatus")) ? OperationStatus.EDIT : OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setParentPageId(view.getPageId());
        String attributionType = bill.getString("salaryadjrsn.attributiontype");
        billShowParameter.setCustomParam("attributiontype",
                attributionType == null ? AdjAttributionType.DECATTRTYPE.getCode() : attributionType);
        DynamicObject adjFieldCfg = bill.getDynamicObject("adjfieldcfg");
        if (adjFieldCfg != null) {
            billShowParameter.setCustomParam("adjfieldcfgid", adjFieldCfg.getLong("id"));
        }
        return billShowParameter;
    }
}
