package kd.swc.hcdm.business.adjapprbill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;

/**
 * 定调薪申请单的九宫格图与小K分析
 * The nine-grid chart and the little-K analysis of adjustment bills.
 */
public class AdjApprovalGridHelper {

    /**
     * 小K分析页面
     */
    private static final String FORM_LITTLEK = "hcdm_littlekanalysis";

    /**
     * 审批页中放业务分析的面板
     */
    private static final String APPROVE_PAGE_BIZ_PANEL = "flexpanelap_bizpanel";

    private AdjApprovalGridHelper() {
    }

    /**
     * 在审批页中打开小K分析：分析页面嵌在审批页的业务面板中，分析申请单页面上的单据；有九宫格页面时带上它的页面id，
     * 分析随九宫格的选择。
     * Opens the little-K analysis of the bill shown in the approval page, inside the page's
     * business panel; with a nine-grid page, the analysis gets its page id to follow its choice.
     *
     * @param parentView   审批页
     * @param billView     审批页中的申请单页面
     * @param nineGridView 九宫格页面，没有时为 null
     * @param source       来源
     */
    public static void openLittleKFromApprovePage(IFormView parentView, IFormView billView, IFormView nineGridView,
            AdjNineGridSourceEnum source) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_LITTLEK);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(APPROVE_PAGE_BIZ_PANEL);
        parameter.setCustomParam("billid", billView.getModel().getDataEntity().getPkValue());
        parameter.setCustomParam("source", source.name());
        if (nineGridView != null) {
            parameter.setCustomParam("ninegridpageid", nineGridView.getPageId());
        }
        parentView.showForm(parameter);
    }
}
