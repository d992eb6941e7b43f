/*
 * Backs the pay-adjustment confirmation page of an adjustment bill, where users view, filter,
 * send, resend, print and upload offline confirmations for the bill's confirm persons. Every
 * refresh follows the same path: the active listbox tab, kept in the page cache, and the search
 * keyword go to changeTab, which queries AdjApprovalApplicationService and rebuilds the
 * confirmentry rows. refreshFeedbackStatistic and refreshSendStatistic fill the count labels and
 * tab captions for the same bill and keyword. Toolbar items, operation results, hyperlinks and
 * dialog close callbacks all act on the selected entry rows and map them to confirm-person ids.
 * Those callbacks then rerun the rebuild and recount, so the grid and the counters stay in step.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 薪酬调整确认主页面
 */
public class AdjConfirmEdit extends AdjConfirmBaseEdit implements SearchEnterListener, HyperLinkClickListener, ListboxClickListener, TabSelectListener {
    /**
     * Key shared by the entry grid control and the model's entry collection. The same string is
     * used both to get the control and to read or rebuild the rows.
     */
    private static final String ENTRY_KEY = "confirmentry";
    /**
     * Action id of the offline-confirm dialog's close callback. closedCallBack matches on it to
     * rebuild the entry and both statistics after that dialog closes.
     */
    private static final String CALLBACK_OFFLINECONFIRM = "callback_offlineConfirm";
    /**
     * Action id of the template list picker's close callback. closedCallBack matches on it to
     * check and then store the chosen confirm template.
     */
    private static final String CALLBACK_MODIFYCONFIRMTPL = "callback_modifyConfirmTpl";
    /**
     * 搜索框Key
     */
    private static final String CONTROL_KEY_SEARCH = "searchap";
    /**
     * 分录tab Key
     */
    private static final String CONTROL_KEY_ENTRYLISTBOX = "tabap1";

    /**
     * Gets one service instance per plugin instance. The queries, counts, sends, prints and
     * downloads in this class go through it, except dispatchOperate, which gets its own instance.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
        // 在界面包时判断 每次切换分录时都会完整的走一遍包数据事件 每一行都会重新包一次数据
        // 如果不使用包事件只用监听分录选择事件也可以设置成功 但是有了包事件后可以排除分录的其他选择方式 如手动选择多行 分录内连选
        // 由于只会过滤当前行的按钮 所以只需获得当前行的数据
        entryGrid.addPackageDataListener(pkEvent -> {
            // Both statuses are read from every packaged cell's row data before the column check.
            // Only the current row is needed, because the lock is decided per row.
            String confirmStatus = pkEvent.getRowData().getString("adjconfirmperson.confirmstatus");
            String isSend = pkEvent.getRowData().getString("adjconfirmperson.issend");
            // Only the cell of the operation column keyed operationcolumnap is changed. Cells of
            // other columns are packaged unchanged.
            if (pkEvent.getSource() instanceof OperationColumn &&
                    "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                //得到操作列表
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("donothing_repeatsend".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Repeat-send stays enabled only when the row is both not yet confirmed
                        // and already sent. For example, a sent row that is already confirmed is
                        // locked, and an unconfirmed row that was never sent is also locked.
                        operationColItem.setLocked(!AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(confirmStatus)
                                || !AdjConfirmSendStatus.HAS_SENT.getCode().equals(isSend));
                    }
                }
            }
        });
        // The package listener is registered before the superclass initialisation runs.
        super.initialize();
    }

    /**
     * 注册事件
     *
     * @param object
     */
    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        // 页签点击事件
        Listbox listbox = this.getControl(CONTROL_KEY_ENTRYLISTBOX);
        listbox.addListboxClickListener(this);
        // 按钮点击事件
        Button baritemap3 = getControl("buttonap");
        baritemap3.addClickListener(this);
        Button baritemap4 = getControl("buttonap2");
        baritemap4.addClickListener(this);
        // 搜索框
        Search search = this.getControl(CONTROL_KEY_SEARCH);
        search.addEnterListener(this);
        // 超链接事件
        EntryGrid control = this.getControl(ENTRY_KEY);
        control.addHyperClickListener(this);
        // 工具栏按钮
        Toolbar tbmain1 = getControl("tbmain1");
        // Toolbar item clicks reach itemClick, which dispatches only the keys that start with
        // opkey_.
        tbmain1.addItemClickListener(this);
        // 页签切换事件
        Tab tab = getControl("tabap11");
        tab.addTabSelectListener(this);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only selecting the confirm tab page reloads the statistics and rows. Other tab pages
        // keep whatever was loaded before.
        if ("tabpageconfirm".equals(tabKey)) {
            refreshPanelInfo();
        }
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String tabKey = listboxEvent.getItemId();
        // Only item ids that start with tab_ are treated as entry filters. The choice is cached
        // first so that later rebuilds from search, callbacks or sends reuse the same tab.
        if (tabKey.startsWith("tab_")) {
            this.cacheListBoxActive(tabKey);
            this.changeTab(tabKey, this.getSearchKeyword());
            // changeTab only rewrites the model rows. updateView pushes them to the grid.
            this.getView().updateView(ENTRY_KEY);
        }
    }

    /**
     * The page cache keeps the active tab between requests, under the listbox control's key.
     */
    private void cacheListBoxActive(String tabKey) {
        this.getPageCache().put(CONTROL_KEY_ENTRYLISTBOX, tabKey);
    }

    private String getListBoxActiveFromCache() {
        String active = this.getPageCache().get(CONTROL_KEY_ENTRYLISTBOX);
        // Never returns null or empty: a missing or empty cache value falls back to tab_all, the
        // unfiltered list.
        return StringUtils.isEmpty(active) ? "tab_all" : active;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        //生成反馈数据
        if (StringUtils.equals(source.getKey(), "buttonap2")) {
            long billId = this.getModel().getDataEntity().getLong("id");
            // Creates confirm-person records for this bill through the service. The entry and
            // counters are not rebuilt here, so new persons show only after a later refresh such
            // as a tab switch or a search.
            adjApprovalApplicationService.createAdjConfirmPerson(Collections.singletonList(billId));
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String keyword = searchEnterEvent.getText();
        // Uses the text from the enter event, not the search control's stored key, together with
        // the cached tab.
        String tabKey = getListBoxActiveFromCache();
        this.changeTab(tabKey, keyword);
        getView().updateView(ENTRY_KEY);
        long billId = this.getModel().getDataEntity().getLong("id");
        // Both counters are recomputed with the same keyword, so the labels and tab captions
        // describe the filtered rows shown in the grid.
        refreshSendStatistic(billId, keyword);
        refreshFeedbackStatistic(billId, keyword);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DynamicObject billEntity = this.getModel().getDataEntity();
        long billId = this.getModel().getDataEntity().getLong("id");
        // Statistics are loaded first, then the rows of the cached tab, and only then the template
        // defaults below.
        String selectedTabKey = getListBoxActiveFromCache() == null ? "tab_all" : getListBoxActiveFromCache();
        String keyword = this.getSearchKeyword();
        refreshFeedbackStatistic(billId, keyword);
        refreshSendStatistic(billId, keyword);
        this.changeTab(selectedTabKey, keyword);

        // A template id of 0 means the bill has no template of its own. It then defaults to the
        // template of the bill's salary adjustment scheme.
        if (billEntity.getLong("adjconfirmtpl.id") == 0) {
            this.getModel().setValue("adjconfirmtpl", billEntity.getLong("salaryadjscm.adjconfirmtpl.id"));
        }
        // The message template and button selection are always copied from the current template,
        // including one that was defaulted just above.
        this.getModel().setValue("msgtpl", billEntity.getLong("adjconfirmtpl.msgtemplate.id"));
        this.getModel().setValue("buttonselect", billEntity.getString("adjconfirmtpl.buttonselect"));
        // Only disables the message template field when the scheme enables confirmation. This
        // method never enables it again.
        if (billEntity.getBoolean("salaryadjscm.enableconfirm")) {
            this.getView().setEnable(Boolean.FALSE, "msgtpl");
        }
        // Clears the changed flag so that the values filled in programmatically above are not
        // treated as user edits of the bill.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // 调整确认模板字段变更事件
        if (StringUtils.equals("adjconfirmtpl", name)) {
            DynamicObject billEntity = this.getModel().getDataEntity();
            this.getModel().setValue("msgtpl", billEntity.getLong("adjconfirmtpl.msgtemplate.id"));
            this.getModel().setValue("buttonselect", billEntity.getString("adjconfirmtpl.buttonselect"));
        }
        // 薪酬调整方案字段变更事件
        if (StringUtils.equals("salaryadjscm", name)) {
            DynamicObject billEntity = this.getModel().getDataEntity();
            long adjconfirmtpl = billEntity.getLong("salaryadjscm.adjconfirmtpl.id");
            // An id of 0 means the chosen scheme has no confirm template, so the field is cleared
            // with null rather than set to id 0.
            if (adjconfirmtpl == 0) {
                this.getModel().setValue("adjconfirmtpl", null);
            } else {
                this.getModel().setValue("adjconfirmtpl", adjconfirmtpl);
            }
            // As in beforeBindData, the field is only ever disabled here. Switching to a scheme
            // without confirmation does not enable it again.
            if (billEntity.getBoolean("salaryadjscm.enableconfirm")) {
                this.getView().setEnable(Boolean.FALSE, "msgtpl");
            }
        }
    }

    /**
     * 刷新tab统计数据
     *
     * @param notSentCount      待发送
     * @param hasSentCount      已发送
     * @param offLineConfirmed  线下处理
     */
    private void refreshTab(int notSentCount, int hasSentCount, int offLineConfirmed) {
        // 标签文本
        String total = ResManager.loadKDString("全部", "AdjConfirmEdit_0", "swc-hcdm-formplugin");
        String notSent = AdjConfirmSendStatus.NOT_SENT.getNameParam().loadKDString();
        String hasSent = AdjConfirmSendStatus.HAS_SENT.getNameParam().loadKDString();
        String offLineConfirm = AdjConfirmConfirmType.OFF_LINE.getNameParam().loadKDString();

        ListboxItem tab1 = new ListboxItem("tab_all", total);
        // The count is appended through MessageFormat. For example, a not-sent label with
        // notSentCount 5 becomes the label followed by "(5)".
        ListboxItem tab2 = new ListboxItem("tab_waitsend", MessageFormat.format((notSent + "({0})"), notSentCount));
        ListboxItem tab3 = new ListboxItem("tab_hassent", MessageFormat.format((hasSent + "({0})"), hasSentCount));
        ListboxItem tab4 = new ListboxItem("tab_offlineconfirm", MessageFormat.format((offLineConfirm + "({0})"), offLineConfirmed));

        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(tab1);
        itemlist.add(tab2);
        itemlist.add(tab3);
        itemlist.add(tab4);

        Listbox tabEntry = this.getControl(CONTROL_KEY_ENTRYLISTBOX);
        // The item ids must stay in line with the cases in changeTab and the tab_ prefix check in
        // listboxClick.
        tabEntry.addItems(itemlist);
    }

    private String getSearchKeyword() {
        Search control = this.getControl(CONTROL_KEY_SEARCH);
        return control.getSearchKey();
    }

    private void refreshFeedbackStatistic(long billId, String keyword) {
        // 调整申请单 反馈统计
        Map<Long, Map<String, Integer>> confirmStatisticMap =
                adjApprovalApplicationService.countAdjConfirmStatistic(Lists.newArrayList(billId), keyword);
        Map<String, Integer> feedbackStatistic =
                confirmStatisticMap.getOrDefault(billId, Collections.singletonMap("", 0));
        Label labelTotal = this.getView().getControl("feedback_total");
        Label labelConfirmed = this.getView().getControl("feedback_confirmed");
        Label labelRefused = this.getView().getControl("feedback_refused");
        Label labelUnconfirmed = this.getView().getControl("feedback_unconfirmed");
        // Each missing statistic name shows 0. For example, a map holding only total=4 shows 4, 0,
        // 0, 0.
        labelTotal.setText(feedbackStatistic.getOrDefault("total", 0).toString());
        labelConfirmed.setText(feedbackStatistic.getOrDefault("confirmed", 0).toString());
        labelRefused.setText(feedbackStatistic.getOrDefault("refused", 0).toString());
        labelUnconfirmed.setText(feedbackStatistic.getOrDefault("unconfirmed", 0).toString());
    }

    private void refreshSendStatistic(long billId, String keyword) {
        // 调整申请单 发送统计
        Map<Long, Map<String, Integer>> confirmStatisticMap =
                adjApprovalApplicationService.countAdjConfirmStatistic(Lists.newArrayList(billId), keyword);
        Map<String, Integer> feedbackStatistic = confirmStatisticMap.get(billId);
        // With no statistics for the bill, the tab captions are left unchanged.
        if (MapUtils.isEmpty(feedbackStatistic)) {
            return;
        }
        // Once the map is non-empty, all three keys must be present, because unboxing a missing
        // Integer into an int parameter throws NullPointerException.
        refreshTab(feedbackStatistic.get("notsent"), feedbackStatistic.get("hassent"), feedbackStatistic.get("offlineconfirmed"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACK_OFFLINECONFIRM:
                // The offline dialog's return data is not looked at. Any close rebuilds the cached
                // tab's rows and both counters.
                String selectedTabKey = getListBoxActiveFromCache();
                String keyword = this.getSearchKeyword();
                this.changeTab(selectedTabKey, keyword);
                getView().updateView(ENTRY_KEY);
                // 刷新待线下处理
                long billId = this.getModel().getDataEntity().getLong("id");
                refreshFeedbackStatistic(billId, keyword);
                refreshSendStatistic(billId, keyword);
                break;
            case "print_setting_close":
                Object returnData = closedCallBackEvent.getReturnData();
                // Printing runs directly only when the print settings dialog returns the string
                // btnok. Any other close does nothing.
                if (returnData instanceof String && StringUtils.equals((String) returnData, "btnok")) {
                    batchPrint(true);
                }
                break;
            case CALLBACK_MODIFYCONFIRMTPL:
                // Only a list-picker selection is handled. A close without a row collection, or
                // with an empty one, leaves the template unchanged.
                if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (selectedRows.size() > 0) {
                        // 校验申请单的修改权限
                        if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                                "hcdm_adjapprbill", "4715a0df000000ac")) {
                            getView().showTipNotification(ResManager.loadKDString("您没有“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_19",
                                    "swc-hcdm-formplugin"));
                            return;
                        }
                        // Only the first picked row is used.
                        ListSelectedRow row = selectedRows.get(0);
                        Object selectedValue = row.getPrimaryKeyValue();
                        // The picked id is checked again against the same filters that limited the
                        // picker: country, status, enable, org base-data and data rules. A
                        // template outside them is rejected with the data-rule tip.
                        QFilter idFilter = new QFilter("id", "=", selectedValue);
                        List<QFilter> confirmTplFilter = getConfirmTplFilter();
                        if (!confirmTplFilter.isEmpty()) {
                            confirmTplFilter.forEach(idFilter::and);
                        }
                        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hcdm_adjconfirmtpl");
                        boolean isHas = swcDataServiceHelper.isExists(idFilter.toArray());
                        // 有查询权限则直接查询
                        if (isHas) {
                            DynamicObject model = this.getModel().getDataEntity();
                            // 获取员工定调薪申请单ID
                            Object pkValue = model.getPkValue();
                            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjapprbill");
                            DynamicObject billDy = helper.queryOne("id,adjconfirmtpl", pkValue);
                            if (billDy != null) {
                                // 设置调整确认模板
                                billDy.set("adjconfirmtpl", selectedValue);
                                helper.saveOne(billDy);
                            }
                            // The form model and field view are then brought in line with the
                            // stored value.
                            this.getModel().setValue("adjconfirmtpl", selectedValue);
                            this.getView().updateView("adjconfirmtpl");
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("您没有“调薪确认模板配置”“查询”的数据规则权限，请联系管理员。", "AdjConfirmEdit_18",
                                    "swc-hcdm-formplugin"));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 处理确认反馈格式上方的操作菜单
        String itemKey = evt.getItemKey();
        // Other toolbar items are left to super.itemClick. Only opkey_ items go through
        // dispatchOperate.
        if (itemKey.startsWith("opkey_")) {
            dispatchOperate(itemKey);
        }
    }

    /**
     * Runs the same steps as the other refresh paths (statistics, then rows of the cached tab) but
     * does not call updateView on the entry itself.
     */
    public void refreshPanelInfo() {
        long billId = this.getModel().getDataEntity().getLong("id");
        String keyword = this.getSearchKeyword();
        refreshFeedbackStatistic(billId, keyword);
        refreshSendStatistic(billId, keyword);
        String selectedTabKey = getListBoxActiveFromCache() == null ? "tab_all" : getListBoxActiveFromCache();
        this.changeTab(selectedTabKey, keyword);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // Selects the clicked row before the upload dialog is opened from the current selection
        // through toOfflineConfirm.
        entryGrid.selectRows(hyperLinkClickEvent.getRowIndex());
        if (StringUtils.equals(fieldName, "attachmentnum")) {
            String caption = ResManager.loadKDString("附件上传", "AdjConfirmEdit_7", "swc-hcdm-formplugin");
            this.toOfflineConfirm("upload", caption);
        }
    }

    /**
     * 预览
     */
    private void openPreview() {
        // Only the focus row is considered. The map is keyed by row index, so a focus row outside
        // the entry gives null, which the string concatenation below passes on as "null".
        Map<Integer, Long> adjConfirmPersonIds = getSelectedPerson(true);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        Long adjConfirmPersonId = adjConfirmPersonIds.get(focusRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcdm_adjconfirmpreview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        // 调整确认人记录id
        parameter.setCustomParam("adjconfirmpersonid", adjConfirmPersonId + "");
        parameter.setShowFullScreen(true);
        parameter.setCaption(ResManager.loadKDString("预览", "AdjConfirmEdit_11", "swc-hcdm-formplugin"));
        getView().showForm(parameter);
    }

    private void dispatchOperate(String itemKey) {
        AdjApprovalApplicationService approvalApplicationService =
                DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // 操作确认人
        Map<Integer, Long> adjConfirmPersonIds = getSelectedPerson(false);
        if (MapUtils.isEmpty(adjConfirmPersonIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdjConfirmEdit_5", "swc-hcdm-formplugin"));
            return;
        }
        List<Long> personIds = Lists.newArrayList(adjConfirmPersonIds.values());
        switch (itemKey) {
            case "opkey_sendconfirm":
                // Only selected rows whose ids sendAdjConfirm returns are set to sent in the
                // model, and the counters are not refreshed.
                List<Long> sentIds = approvalApplicationService.sendAdjConfirm(personIds);
                for (Map.Entry<Integer, Long> entry : adjConfirmPersonIds.entrySet()) {
                    if (sentIds.contains(entry.getValue())) {
                        this.getModel().setValue("issend", AdjConfirmSendStatus.HAS_SENT.getCode(), entry.getKey());
                    }
                }
                break;
            case "opkey_offlineconfirm":
                this.openOfflineConfirmEdit(personIds, "offlineconfirm", null);
                break;
            default:
                break;
        }
    }


    private void openOfflineConfirmEdit(List<Long> personIds, String operateType, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        // The dialog opens with its right check marked as already granted.
        parameter.setHasRight(true);
        parameter.setFormId("hcdm_offlineconfirm");
        // 设置弹出页面的打开方式
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_OFFLINECONFIRM));
        // Person ids are passed as one comma-joined string. For example, ids 11 and 12 become
        // "11,12".
        parameter.setCustomParam("adjconfirmpersonids", StringUtils.join(personIds, ","));
        // Operation type is offlineconfirm from the toolbar or operation, or upload from the
        // attachment hyperlink. The dialog receives it as a custom parameter.
        parameter.setCustomParam("operatetype", operateType);
        this.getView().showForm(parameter);
    }

    /**
     * Maps entry row index to confirm-person id. Only indices inside the entry are kept. For
     * example, selection {0, 2} with 2 rows gives {0: id0}, and a focus row of -1 gives an empty
     * map.
     */
    private Map<Integer, Long> getSelectedPerson(boolean onlyFocus) {
        EntryGrid control = this.getView().getControl(ENTRY_KEY);
        int[] selectRows;
        if (onlyFocus) {
            selectRows = new int[]{control.getEntryState().getFocusRow()};
        } else {
            selectRows = control.getSelectRows();
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
        Map<Integer, Long> resultMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (ArrayUtils.contains(selectRows, i)) {
                resultMap.put(i, entryEntity.get(i).getLong("adjconfirmperson.id"));
            }
        }
        return resultMap;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        // 操作名称
        String opName = source.getOperateName().getLocaleValue();
        switch (operateKey) {
            case "donothing_repeatsend":
                repeatSendConfirm(source);
                break;
            case "donothing_downloadattachment":
                // 只取焦点行
                Map<Integer, Long> selectedPerson = getSelectedPerson(true);
                List<String> downloadUrls =
                        adjApprovalApplicationService.downloadAdjConfirmPDF(new ArrayList<>(selectedPerson.values()));
                for (String downloadUrl : downloadUrls) {
                    this.getView().download(downloadUrl);
                }
                break;
            case "donothing_preview":
                openPreview();
                break;
            case "donothing_sendconfirm":
                sendConfirm(operateKey);
                break;
            case "donothing_offlineconfirm":
                this.toOfflineConfirm("offlineconfirm", opName);
                break;
            case "donothing_batchdownload":
                this.downloadAttachment(operateKey);
                break;
            case "donothing_batchprint":
                this.batchPrint(false);
                break;
            case "donothing_modifyconfirmtpl":
                // The template picker opens only if the operation itself succeeded.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.showConfirmTplF7();
                }
                break;
            case "donothing_submiteffect":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // After a successful submit, the whole view is refreshed from the model.
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    private void showConfirmTplF7() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hcdm_adjconfirmtpl", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYCONFIRMTPL));
        // These are the same filters that closedCallBack applies again to check the pick.
        List<QFilter> confirmTplFilter = getConfirmTplFilter();
        if (!confirmTplFilter.isEmpty()) {
            confirmTplFilter.forEach(qFilter -> showParameter.getListFilterParameter().getQFilters().add(qFilter));
        }
        this.getView().showForm(showParameter);
    }

    private List<QFilter> getConfirmTplFilter() {
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // The org base-data filter may be null, in which case it is left out of the list.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_adjconfirmtpl", orgId);
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        QFilter countFilter = new QFilter("country", "=", countryId);
        // 数据规则
        List<QFilter> dataRuleFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0VO5EV13=I9W",
                "hcdm_adjconfirmtpl", "47150e89000000ac");
        // The list always contains the country, status and enable filters. The org and data-rule
        // filters are added only when present. A bill without a country filters on country 0.
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        filterList.add(countFilter);
        filterList.add(new QFilter("status", "=", "C"));
        filterList.add(new QFilter("enable", "=", "1"));
        if (orgFilter != null) {
            filterList.add(orgFilter);
        }
        if (dataRuleFilter != null && !dataRuleFilter.isEmpty()) {
            filterList.addAll(dataRuleFilter);
        }
        return filterList;
    }


    private void batchPrint(boolean direct) {
        // The selection is read, and its empty-selection tip shown, before the print permission
        // check runs.
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        MultiLangEnumBridge confirmSend = new MultiLangEnumBridge("批量打印", "AdjConfirmEdit_12", "swc-hcdm-formplugin");
        // 权限判断
        if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4730fc9e000000ac")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“打印”权限，请联系管理员。", "AdjConfirmEdit_15", "swc-hcdm-formplugin"));
            return;
        }

        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // Without direct, only the print settings dialog opens. Its btnok close calls back
            // with direct=true, and the selection is then read again.
            if (direct) {
                MultiLangEnumBridge opDesc = null;
                // 执行打印操作
                Long printerId = AdjConfirmHelper.getDefaultPrinter();
                // A null default printer means none is set. Only a tip is shown, and the log
                // records that outcome.
                if (printerId != null) {
                    preCacheService(printerId);
                    this.getView().showSuccessNotification(ResManager.loadKDString("打印中...", "AdjConfirmEdit_10", "swc-hcdm-formplugin"));
                    // Printing goes through the service for every selected confirm person. The
                    // success notification follows once the call returns.
                    adjApprovalApplicationService.doPrintAdjConfirmPDF(fetchAdjPersonIdFromEntry(selectedRows), String.valueOf(printerId));
                    opDesc = new MultiLangEnumBridge("打印成功。", "AdjConfirmEdit_4",
                            "swc-hcdm-formplugin");
                    this.getView().showSuccessNotification(ResManager.loadKDString("打印成功。", "AdjConfirmEdit_4", "swc-hcdm-formplugin"));
                } else {
                    opDesc = new MultiLangEnumBridge("请先设置打印机。", "AdjConfirmEdit_6",
                            "swc-hcdm-formplugin");
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置打印机。", "AdjConfirmEdit_6", "swc-hcdm-formplugin"));
                }
                // Only direct printing writes an operation log, for both the success and the
                // missing-printer outcomes.
                SWCOpLogServiceHelper.addOpLog(this.getView(), "batch print", confirmSend, "", opDesc);
            } else {
                openPrintSetting(new CloseCallBack(this, "print_setting_close"));
            }
        }
    }

    List<Long> fetchAdjPersonIdFromEntry(DynamicObject[] entryRows) {
        // Keeps the selection order. Each row yields its adjconfirmperson.id.
        return Arrays.stream(entryRows).map(
                object -> object.getLong("adjconfirmperson.id"))
                .collect(Collectors.toList());
    }

    private void toOfflineConfirm(String operateType, String caption) {
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        // With no selection, checkAndGetEntrySelected has already shown a tip and no dialog opens.
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            List<Long> personIds = fetchAdjPersonIdFromEntry(selectedRows);
            this.openOfflineConfirmEdit(personIds, operateType, caption);
        }
    }

    private void sendConfirm(String opKey) {
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // The service returns the ids it actually sent. refreshEntryAfterSend compares them
            // with the selection to choose the message.
            List<Long> successIds = adjApprovalApplicationService.sendAdjConfirm(fetchAdjPersonIdFromEntry(selectedRows));
            refreshEntryAfterSend(successIds, selectedRows, opKey);
        }
    }

    private void refreshEntryAfterSend(List<Long> successIds, DynamicObject[] selectedRows, String opKey) {
        boolean changed = true;
        String message = "";
        MultiLangEnumBridge opDesc = null;
        // Three outcomes. For example, with 3 rows selected: 0 sent gives an error and no rebuild,
        // 2 sent gives partial success, and 3 sent gives full success.
        if (successIds.size() == 0) {
            changed = false;
            message = ResManager.loadKDString("只能对未发送状态的人员进行调薪确认操作。", "AdjConfirmEdit_1", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge("只能对未发送状态的人员进行调薪确认操作。", "AdjConfirmEdit_1",
                    "swc-hcdm-formplugin");
            this.getView().showErrorNotification(message);
        } else if (successIds.size() < selectedRows.length) {
            message = ResManager.loadKDString("部分发送成功。", "AdjConfirmEdit_2", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge("部分发送成功。", "AdjConfirmEdit_2",
                    "swc-hcdm-formplugin");
            this.getView().showSuccessNotification(message);
        } else {
            message = ResManager.loadKDString("发送成功。", "AdjConfirmEdit_3", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge("发送成功。", "AdjConfirmEdit_3",
                    "swc-hcdm-formplugin");
            this.getView().showSuccessNotification(message);
        }
        SWCOpLogServiceHelper.addOpLog(getView(), opKey, "", opDesc);
        // Reads the current grid selection again and marks each row whose confirm-person id is in
        // successIds as sent, writing the updated reference object back into that row.
        for (int index : getSelectedRow()) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_KEY, index);
            if (successIds.indexOf(row.getLong("adjconfirmperson.id")) >= 0) {
                DynamicObject adjconfirmperson = row.getDynamicObject("adjconfirmperson");
                adjconfirmperson.set("issend", AdjConfirmSendStatus.HAS_SENT.getCode());
                this.getModel().setValue("adjconfirmperson", adjconfirmperson, index);
            }
        }
        // 刷新分录及统计数据 label标签
        if (changed) {
            String selectedTabKey = getListBoxActiveFromCache();
            String keyword = this.getSearchKeyword();
            this.changeTab(selectedTabKey, keyword);
            getView().updateView(ENTRY_KEY);
            // 刷新待线下处理
            long billId = this.getModel().getDataEntity().getLong("id");
            refreshFeedbackStatistic(billId, keyword);
            refreshSendStatistic(billId, keyword);
        }
    }

    private void preview() {
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            List<String> adjConfirmPDFs =
                    adjApprovalApplicationService.previewAdjConfirmPDF(fetchAdjPersonIdFromEntry(selectedRows));
            // Opens one URL per PDF the service returns for the selected persons.
            for (String adjConfirmPDF : adjConfirmPDFs) {
                this.getView().openUrl(adjConfirmPDF);
            }
        }
    }

    private void downloadAttachment(String operateKey) {
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            Map<Long, List<Map<String, Object>>> confirmPersonAttachment =
                    adjApprovalApplicationService.getConfirmPersonAttachment(fetchAdjPersonIdFromEntry(selectedRows),
                            true);
            // Each attachment map's url value is downloaded, for every person in turn.
            for (Map.Entry<Long, List<Map<String, Object>>> entry : confirmPersonAttachment.entrySet()) {
                for (Map<String, Object> file : entry.getValue()) {
                    this.getView().download((String) file.get("url"));
                }
            }
            // Only an empty result map counts as nothing to download. A person entry with an empty
            // file list still logs success.
            if (MapUtils.isEmpty(confirmPersonAttachment)) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂无可下载文件。", "AdjConfirmEdit_14",
                        "swc-hcdm-formplugin"));
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("暂无可下载文件。", "AdjConfirmEdit_14", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "", opDesc);
            } else {
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功", "AdjConfirmEdit_17", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "", opDesc);
            }
        }
    }

    private int[] getSelectedRow() {
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        return entryGrid.getEntryState().getSelectedRows();
    }

    private DynamicObject[] checkAndGetEntrySelected() {
        int[] selectRowIndexes = this.getSelectedRow();
        // Returns an empty array instead of null, so callers only test ArrayUtils.isNotEmpty.
        if (ArrayUtils.isEmpty(selectRowIndexes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdjConfirmEdit_5", "swc-hcdm-formplugin"));
            return new DynamicObject[0];
        }
        DynamicObject[] selectedRows = new DynamicObject[selectRowIndexes.length];
        for (int i = 0; i < selectRowIndexes.length; i++) {
            // Row entities come from the model in the same order as the selected indices.
            selectedRows[i] = this.getModel().getEntryRowEntity(ENTRY_KEY, selectRowIndexes[i]);
        }
        return selectedRows;
    }

    private void repeatSendConfirm(FormOperate operate) {
        DynamicObject[] selectedRows = checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // 获取调整确认人
            List<Long> longs = fetchAdjPersonIdFromEntry(selectedRows);
            Map<String, Object> stringObjectMap = adjApprovalApplicationService.repeatSendAdjConfirm(fetchAdjPersonIdFromEntry(selectedRows));
            // The service result carries successPk and errorMsgList. Their sizes fill the summary.
            // For example, 3 selected with 1 error gives 3, 2 and 1 in the title.
            List<Long> successPk = (List<Long>) stringObjectMap.get("successPk");
            List<String> errorMsgList = (List<String>) stringObjectMap.get("errorMsgList");
            String titleTpl = ResManager.loadKDString("共选择{0}条数据，成功{1}条，失败{2}条。", "AdjConfirmEdit_13", "swc-hcdm-formplugin");
            String title = MessageFormat.format(titleTpl, selectedRows.length, successPk.size(), errorMsgList.size());
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共选择{0}条数据，成功{1}条，失败{2}条。", "AdjConfirmEdit_13", "swc-hcdm-formplugin");
            // The entry refresh runs only when at least one resend succeeded.
            if (!CollectionUtils.isEmpty(successPk)) {
                this.refreshEntryAfterSend(successPk, selectedRows, operate.getOperateName().getLocaleValue());
            }
            // The log stores the selected, success and failure counts as message arguments.
            SWCOpLogServiceHelper.addOpLog(this.getView(), operate.getOperateKey(), "", opDesc, selectedRows.length + "", successPk.size() + "", errorMsgList.size() + "");
            if (errorMsgList.size() > 0) {
                // A single error is shown as a notification. Several errors open the operation
                // result form, headed by the summary title.
                if (errorMsgList.size() == 1) {
                    this.getView().showErrorNotification(errorMsgList.get(0));
                } else {
                    // 异常消息弹窗
                    FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationResultParameter(operate.getOperateName().getLocaleValue(), title, errorMsgList);
                    this.getView().showForm(operationResultParameter);
                }
            }
        }
    }

    // 按页签查询确认人并重建分录
    private void changeTab(String key, String keyword) {
        // An unknown tab key leaves this empty array, so the entry is simply cleared.
        DynamicObject[] entryData = new DynamicObject[0];
        long billId = this.getModel().getDataEntity().getLong("id");
        switch (key) {
            case "tab_all":
                entryData = adjApprovalApplicationService.queryAllConfirmPerson(billId, keyword);
                break;
            case "tab_waitsend":
                entryData = adjApprovalApplicationService.queryWaitSendConfirmPerson(billId, keyword);
                break;
            case "tab_hassent":
                entryData = adjApprovalApplicationService.queryHasSentConfirmPerson(billId, keyword);
                break;
            case "tab_offlineconfirm":
                entryData = adjApprovalApplicationService.queryOfflineConfirmPerson(billId, keyword);
                break;
            default:
                break;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_KEY);
        // Rows are rebuilt from scratch on every tab switch, search or refresh. Changes made to
        // the old rows in memory are discarded.
        rows.clear();
        DynamicObjectType entryType = rows.getDynamicObjectType();
        for (DynamicObject data : entryData) {
            DynamicObject entryRow = new DynamicObject(entryType);
            // Only id columns and plain values are set here. The referenced objects are filled in
            // afterwards by loadRefence.
            entryRow.set("confirm_adjfile_id", data.getLong("adjfile.id"));
            entryRow.set("adjconfirmperson_id", data.getLong("id"));
            entryRow.set("attachmentnum", data.getInt("attachmentnum"));
            AdjConfirmConfirmType confirmType = AdjConfirmConfirmType.getByCode(data.getString("confirmtype"));
            // An offline confirmation shows the offline label in place of its send status.
            if (confirmType == AdjConfirmConfirmType.OFF_LINE) {
                entryRow.set("issendtext", AdjConfirmConfirmType.OFF_LINE.getNameParam().loadKDString());
            } else {
                entryRow.set("issendtext", AdjConfirmSendStatus.getByCode(data.getString("issend")).getNameParam().loadKDString());
            }
            rows.add(entryRow);
        }
        // Loads the referenced objects for the id columns just set, then updates the model's entry
        // cache so the grid and later reads such as adjconfirmperson.id see the rebuilt rows.
        BusinessDataReader.loadRefence(rows.toArray(), entryType);
        this.getModel().updateEntryCache(rows);
    }
}
