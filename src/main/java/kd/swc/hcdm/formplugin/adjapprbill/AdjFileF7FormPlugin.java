/*
 * This F7 selection form has a date field and a bill list. The caller passes effectiveDate as a
 * yyyy-MM-dd string. The first value is saved in the page cache and put into the date field.
 * Before each bind and refresh, the current date is written back into the show parameter's
 * effectiveDate. Changing the date clears the selection and refreshes the list. OK returns the
 * selected rows and the date to the parent under selectedRows and bsed, then closes the form.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AdjFileF7FormPlugin extends AbstractFormPlugin {

    /**
     * The constant DATE_FIELD.
     */
    private static final String DATE_FIELD = "datefield";

    private static final String F7_SELECTED_LISTAP = "f7selectedlistap";

    private static final String BILLLISTID = "billlistap";

    private static final String FIRST_EFFECTIVE_DATE = "firstEffectiveDate";

    private static final String BTN_OK = "btnok";

    /**
     * Static formatter shared by all instances. It handles the yyyy-MM-dd strings stored in
     * effectiveDate and in the page cache.
     */
    private static final SimpleDateFormat sfm = new SimpleDateFormat("yyyy-MM-dd");

    private static final Log logger = LogFactory.getLog(AdjFileF7FormPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button btnOk = this.getView().getControl(BTN_OK);
        // Without this listener, click would never receive the btnok event.
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // F7基准日期
        String effectiveDateStr = (String) fsp.getCustomParam("effectiveDate");
        // 初始化第一次的生效日期
        if (effectiveDateStr != null && this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE) == null) {
            try {
                Date effectiveDate = parseDate(effectiveDateStr);
                this.getView().getPageCache().put(FIRST_EFFECTIVE_DATE, effectiveDateStr);
                this.getModel().setValue(DATE_FIELD, effectiveDate);
            } catch (ParseException exc) {
                logger.error("effectiveDate parse error.", exc);
            }
        }

        // 日期字段有值时同步为查询参数
        Date date = this.getModel().getDataEntity().getDate(DATE_FIELD);
        if (date != null) {
            fsp.setCustomParam("effectiveDate", formatDate(date));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        //当修改日期后，清空所选择的值并刷新F7
        if (DATE_FIELD.equals(fieldKey)) {
            this.clearSelectIds();
            this.refreshF7();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // 确定后把选择行和基准日期回传给父页面，并关闭F7
            BillList billList = this.getView().getControl(BILLLISTID);
            // A missing list, a null selection or an empty selection all show the same tip.
            if (billList == null || billList.getSelectedRows() == null || billList.getSelectedRows().size() <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行数据。", "AdjFileF7FormPlugin_1", "swc-hcdm-formplugin"));
                return;
            }
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Date date = this.getModel().getDataEntity().getDate(DATE_FIELD);
            // A cleared date field falls back to the date the caller first passed in.
            if (date == null){
                String firstEffectiveDateStr = (String) this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE);
                try {
                    date = parseDate(firstEffectiveDateStr);
                } catch (ParseException exc) {
                    logger.error("firstEffectiveDate parse error.", exc);
                }
            }

            // The parent reads the result under these two keys.
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("selectedRows", selectedRows);
            returnData.put("bsed", date);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private static Date parseDate(String dateStr) throws ParseException {
        synchronized (sfm) {
            return sfm.parse(dateStr);
        }
    }

    private static String formatDate(Date date) {
        synchronized (sfm) {
            return sfm.format(date);
        }
    }

    private void refreshF7() {
        BillList billList = this.getView().getControl(BILLLISTID);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Date newDate = this.getModel().getDataEntity().getDate(DATE_FIELD);
        // 日期不为空时，把该日期刷新为查询参数
        if (newDate != null) {
            // Same rule as beforeBindData, except that an empty field restores the first passed
            // date instead of keeping the previous one.
            fsp.setCustomParam("effectiveDate", formatDate(newDate));
        } else {
            // 日期为空时，取首次传入的生效日期
            String firstEffectiveDateStr = (String) this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE);
            fsp.setCustomParam("effectiveDate", firstEffectiveDateStr);
        }

        billList.refresh();
    }

    private void clearSelectIds() {
        // The notice appears only when rows were selected. Both the list selection and the F7
        // selected-items panel are always emptied.
        IListView view = (IListView) this.getView();
        if (view.getSelectedRows() != null && view.getSelectedRows().size() > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("切换日期，已选的人员将被清空。", "AdjFileF7FormPlugin_0", "swc-hcdm-formplugin"));
        }
        view.clearSelection();
        F7SelectedList f7SelectedList = this.getView().getControl(F7_SELECTED_LISTAP);
        f7SelectedList.removeAllItems();
    }

}
