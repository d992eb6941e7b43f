/*
 * When this bill form is opened inside the workflow approval page (parent form
 * wf_approvalpage_bac), the plugin changes the parent view's layout on load and queues the
 * APPR_CALLBACK client callback. A later totalamount change queues the same callback. When the
 * callback returns and the bill's salaryadjscm.islittlek flag is set, it shows and renames the
 * intelligent analysis tab on the parent, then opens the analysis through AdjApprovalGridHelper.
 * Every change is made on the parent view and pushed to the client with sendFormAction. Outside
 * the approval page, nothing is changed and no callback is queued.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;

/**
 * @Description 审批页扩展插件
 * 在审批页中调整页面布局，并打开智能分析
 */
public class AdjApprovalBillExtPlugin extends AbstractWorkflowPlugin implements ICloseCallBack {
    /**
     * Keys of the parent view's tab page and panel, which are shown together and whose tab text is
     * replaced.
     */
    private final static String TABAP_BIZTAB = "tabpageap_biztab";
    private final static String PANELAP_BIZPANEL = "flexpanelap_bizpanel";


    /**
     * 加载数据时，若在审批页中打开则调整页面布局
     *
     * @param args the arguments
     */
    public void loadData(LoadDataEventArgs args){
        // The parent view is looked up without its plugins. If none is found for the parent page
        // id, loading ends with no layout change.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView == null) {
            return;
        }
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("wf_approvalpage_bac".equals(parentFormId)) {
            //审批页中打开时，调整页面布局
            adjustLayoutForWfPage(parentView);
         }
    }

    /**
     * Shows both the tab and the panel, then sets the tab text to the localized prompt. The
     * changes only reach the client when the caller calls sendFormAction on the parent.
     */
    private void editLittleKTabPageName(IFormView parentView) {
        //展示智能分析页签
        parentView.setVisible(Boolean.TRUE, new String[]{TABAP_BIZTAB,PANELAP_BIZPANEL});
        //修改页签名
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("text", WfUtils.getPromptWordLocaleString("智能分析", "AdjApprovalBillExtPlugin_0", "swc-hcdm-formplugin"));
        parentView.updateControlMetadata(TABAP_BIZTAB, prop);
    }

    /**
     * 总金额字段变化时，在审批页中触发回发
     *
     * @param args the arguments
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only totalamount has any behaviour. In the approval page a change queues APPR_CALLBACK
        // again, so clientCallBack reopens the analysis.
        switch (name) {
            case "totalamount":
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                if ("wf_approvalpage_bac".equals(parentFormId)) {
                    //审批界面，触发回发
                    this.getView().addClientCallBack("APPR_CALLBACK");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 回发时打开智能分析
     */
    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
        if ("APPR_CALLBACK".equals(clientCallBackEvent.getName())) {
            // The flag is read through the salaryadjscm reference. When it is false, the callback
            // changes nothing on the parent.
            boolean enableLittleK = this.getModel().getDataEntity().getBoolean("salaryadjscm.islittlek");
            if (enableLittleK) {
                // 拿到父视图
                IFormView parentView = this.getView().getParentView();
                //修改智能分析页签的名字
                editLittleKTabPageName(parentView);
                //打开智能分析
                openLittleKAnalyze(parentView);
                // Sends the tab and analysis changes just made on the parent view to the client.
                this.getView().sendFormAction(parentView);
            }
        }
    }

    private void openLittleKAnalyze(IFormView parentView){
        // The nine-grid page id must already be in this page's cache. The view it names is passed
        // to the helper with the parent and current views.
        String nineGridPageId = getPageCache().get("ninegridpageid");
        IFormView nineView = this.getView().getView(nineGridPageId);
        AdjApprovalGridHelper.openLittleKFromApprovePage(parentView, this.getView(), nineView, AdjNineGridSourceEnum.ADJAPPROVEBILL);
        // Records in the parent's page cache that the analysis page has been opened.
        parentView.getPageCache().put("littleKPageFinish","true");
    }

    /**
     * 审批页中调整页面布局
     */
    private void adjustLayoutForWfPage(IFormView parentView) {
        //隐藏 float_flexpanelap 面板
        parentView.setVisible(Boolean.FALSE, "float_flexpanelap");
        //设置表单样式
        Style style = new Style();
        // The style carries only a 12px top margin. Its serialized form is sent under key s.
        Margin margin = new Margin();
        margin.setTop("12px");
        style.setMargin(margin);
        //设置顶部间距
        Map<String, Object> control = new HashMap<>();
        control.put("s", style.getStyle());
        parentView.updateControlMetadata("flexpanelap", control);
        Map<String, Object> control1 = new HashMap<>();
        //设置组件背景色
        control1.put("bc","#ebeef2");
        // Key bc sets the background colour of flexpanelap12.
        parentView.updateControlMetadata("flexpanelap12", control1);
        // Queues APPR_CALLBACK so clientCallBack can open the analysis after this load, then sends
        // the layout changes to the client.
        this.getView().addClientCallBack("APPR_CALLBACK");
        this.getView().sendFormAction(parentView);
    }
}
