/*
 * Drives the salary-adjustment file list in three modes chosen from the show parameter's custom
 * params: the normal current-version list, the history page (isHistoryPage set), and the person
 * picker opened from an adjustment application bill (addPersonFlag set). The list-building hooks
 * (beforeCreateListColumns, setFilter, filterContainerInit, afterBindData) trim columns, filters
 * and toolbar items for the active mode. The unable and donothing_effect operations run in two
 * passes: beforeDoOperation cancels the first call and opens a date dialog, and closedCallBack
 * re-invokes the operation with a confirmation flag and the chosen date. Before an operation runs,
 * a per-run cache key and event ids are stored in its OperateOption; afterDoOperation reads them
 * back to end the events and clear the cache. The class also opens the new, view, import and
 * revision-record forms, and hides a column in exported workbooks.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.formplugin.adjfile.imports.AdjFileBaseImportStartPlugin;
import kd.swc.hcdm.formplugin.adjfile.imports.AdjFileBatchImportPlugin;
import kd.swc.hcdm.formplugin.downloadtemplate.AdjFileDownloadTemplatePlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 定调薪档案工作台的列表插件
 */
public class AdjFileList extends SWCDataBaseList {

    /**
     * Custom-param key under which openRevisionRecordPage passes the selected file ids, as a
     * List<Long>, to the revision record list.
     */
    public static final String ADJFILEIDLIST_KEY = "adjFileIdList";
    private static Log logger = LogFactory.getLog(AdjFileList.class);

    /**
     * Close-callback action ids; closedCallBack switches on these values to decide what to do when
     * a child form or dialog closes.
     */
    private static final String ACTION_ID_BSLEDCONFIRM = "actionId_bsledconfirm";
    private static final String ACTION_ID_AGAIN_EFFECTCONFIRM = "actionId_againeffectconfirm";
    private static final String CLOSECALLBACKID_ADDNEW = "closecallbackid_addnew";
    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";

    /**
     * Option variable names that mark the second, confirmed pass of unable and donothing_effect;
     * with the simple class name as prefix the first becomes "AdjFileListafterconfirm".
     */
    private static final String OPPARAM_AFTERCONFIRM = AdjFileList.class.getSimpleName() + "afterconfirm";
    private static final String OPPARAM_AGAIN_EFFECT_AFTERCONFIRM =
            AdjFileList.class.getSimpleName() + "again_effect_afterconfirm";
    /**
     * 申请单添加人员时需要移除的过滤字段集合
     */
    private static final Set<String> NEED_REMOVE_FILTER_FIELDS = Sets.newHashSet("iscurrentversion", "status", "datastatus");

    /**
     * Shared by beforeDoOperation and afterDoOperation: an event is begun before abandon or unable
     * runs and ended by the matching branch afterwards.
     */
    private AdjFileApplicationService adjFileApplicationService =
            (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);

    @Override
    public void initialize() {
        // The superclass initializes first; the entity number, permission item id and parent F7
        // property are then written to this page's custom params, where later lookups on the same
        // show parameter find them.
        super.initialize();
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Without this registration beforeClick never receives clicks on btnok, and the
        // duplicate-file check for the application bill picker would not run.
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Sets the property key on the form about to open, after the superclass has applied its
        // own preparation.
        args.getFormShowParameter().setCustomParam("listPermProKey", "assoadminorg");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These controls stay hidden in every mode; the column rules below depend on the mode.
        this.getView().setVisible(Boolean.FALSE,
                "deletehisbtn", "confirmchange", "listoperatecol");
        //隐藏 历史列表视图 历史版本号字段
        hideCol(args);
        // Column rules by mode: without isHistoryPage, hisversion is always removed, and outside
        // the history list view bsed, datastatus and bsled are removed too; on the history page
        // only firstbsed is removed. hideCol has already dropped hisversion in the history list
        // view.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (ObjectUtils.isEmpty(customParams.get("isHistoryPage"))) {
            //隐藏历史版本号
            args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                    && "hisversion".equals(item.getListFieldKey()));
            //隐藏生效日期，数据状态，失效日期
            if (!isHisListView()) {
                args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                        && "bsed".equals(item.getListFieldKey()));
                args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                        && "datastatus".equals(item.getListFieldKey()));
                args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                        && "bsled".equals(item.getListFieldKey()));
            }
        } else {
            args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                    && "firstbsed".equals(item.getListFieldKey()));
        }

        // 创建历史列表按钮工具栏
        createBillListHisBtnBar();
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // The superclass adds its filters first, so the removals below also apply to filters it
        // contributed.
        super.setFilter(event);
        // 处理档案库初始化过滤
        List<QFilter> qFilters = event.getQFilters();
        // A null filter list means there is nothing to adjust, so no mode handling or ordering is
        // applied.
        if (qFilters == null) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String addPersonFlag = (String) this.getView().getFormShowParameter().getCustomParam("addPersonFlag");
        // In the normal list (neither history page nor picker), every datastatus filter is
        // dropped, so rows are not narrowed by data status.
        if (ObjectUtils.isEmpty(customParams.get("isHistoryPage")) && ObjectUtils.isEmpty(addPersonFlag)) {
            for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext(); ) {
                QFilter filter = it.next();
                if (filter == null) {
                    continue;
                }
                if ("datastatus".equals(filter.getProperty())) {
                    it.remove();
                }
            }
        }
        // In picker mode the standard version and status filters are swapped for the bill's own
        // filters; see handleQFilterForApprBill.
        if (ObjectUtils.isNotEmpty(addPersonFlag)) {
            handleQFilterForApprBill(qFilters, customParams);
        }
        logger.info("AdjFileList qFilters is: {}", qFilters);

        // History page outside picker mode: any iscurrentversion filter is replaced by "!= 1", so
        // only non-current versions show, with status limited to A–E and enable = 1, ordered by
        // employee number, then number and version descending.
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage")) && ObjectUtils.isEmpty(addPersonFlag)) {
            qFilters.removeIf(item -> item.getProperty() != null && "iscurrentversion".equals(item.getProperty()));
            QFilter qFilterStatus = new QFilter("status", "in", Lists.newArrayList("A", "B", "C", "D", "E"));
            QFilter qFilterCurrentVersion = new QFilter("iscurrentversion", "!=", "1");
            qFilters.add(qFilterStatus);
            qFilters.add(qFilterCurrentVersion);
            qFilters.add(new QFilter("enable", "=", "1"));
            event.setOrderBy("employee.empnumber asc,number desc,hisversion desc");
        }

        // Runs last, so when the history list view is also active this ordering replaces the
        // history page ordering set above.
        if (isHisListView()) {
            event.setOrderBy("bsed desc,modifytime desc");
        }
    }

    /**
     * 处理查询条件
     * @param qFilters
     * @param customParams
     */
    private void handleQFilterForApprBill(List<QFilter> qFilters, Map<String, Object> customParams) {
        // 需要入参 生效日期；申请单所在组织
        // status = 生效  iscurrentversion //datastatus的去掉
        Iterator<QFilter> it = qFilters.iterator();
        // Records the fields already stripped, so at most one matching filter per field is
        // removed; Set.add returns false the second time. With two "status = C" filters, the first
        // is removed and the second stays. add is the last condition, so a field is recorded only
        // when the rest of its test matched.
        Set<String> removedFields = new HashSet<>(16);
        while (it.hasNext()) {
            QFilter filter = it.next();
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            // Only status, iscurrentversion and datastatus are candidates, and each is removed
            // only in the exact form tested below; any other operator or value for these fields is
            // kept.
            if (NEED_REMOVE_FILTER_FIELDS.contains(property)) {
                // 去掉 status=C 的
                if ("status".equals(property) && "=".equals(filter.getCP())
                    && "C".equals(filter.getValue()) && removedFields.add(property)) {
                    it.remove();
                }
                // 去掉iscurrentVersion = 1的
                if ("iscurrentversion".equals(property) && "=".equals(filter.getCP())
                    && (null == filter.getValue() || "1".equals(String.valueOf(filter.getValue()))
                        || "true".equals(String.valueOf(filter.getValue()))) && removedFields.add(property)) {
                    it.remove();
                }
                // 去掉 datastatus in (0 ,1)的
                if ("datastatus".equals(property) && "in".equals(filter.getCP())
                    && filter.getValue() instanceof Set && ((Set) filter.getValue()).contains("0")
                    && ((Set) filter.getValue()).contains("1") && ((Set) filter.getValue()).size() == 2
                    && removedFields.add(property)) {
                    it.remove();
                }
            }
        }
        // 生效日期，默认当前日期
        Object obj = customParams.get("effectiveDate");
        // Defaults to today; when the passed value does not parse as yyyy-MM-dd, the error is
        // logged and today is still used.
        Date effectiveDate = new Date();
        if (obj != null) {
            try {
                effectiveDate = new SimpleDateFormat("yyyy-MM-dd").parse((String) obj);
            } catch (ParseException exc) {
                logger.error("effectiveDate parse error.", exc);
            }
        }
        // 申请单所在组织id
        Object apprBillOrgIdStr = customParams.get("apprBillOrgId");
        // A missing apprBillOrgId param becomes 0L and is passed to the service as is.
        long orgId = apprBillOrgIdStr == null ? 0L : Long.parseLong((String) apprBillOrgIdStr);
        AdjFileApplicationService service =
                (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);
        // The service's filters are appended after the removals, so they replace the stripped
        // status, version and data-status conditions.
        List<QFilter> filterList = service.getAdjFileF7FilterForAdjBillAddPerson(effectiveDate, orgId);
        qFilters.addAll(filterList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the superclass setup is kept and no filter columns are changed.
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // History page: only the datastatus common filter survives. Its options are rebuilt in the
        // fixed order 0, 1, 2, -2, -1, so "-3" and any value not in that list are dropped, and 0,
        // 1, 2 are preselected. For example, items [-1, 0, -3, 1] become [0, 1, -1].
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))
                && ObjectUtils.isEmpty(customParams.get("addPersonFlag"))) {
            if (commonFilterColumnList != null) {
                for (Iterator<FilterColumn> iterator = commonFilterColumnList.iterator(); iterator.hasNext(); ) {
                    FilterColumn filterColumn = iterator.next();
                    if (filterColumn != null && !"datastatus".equals(filterColumn.getFieldName())) {
                        iterator.remove();
                    }
                    if (filterColumn != null && "datastatus".equals(filterColumn.getFieldName())) {
                        List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
                        comboItems.removeIf(item -> item.getValue().equals("-3"));
                        List<ComboItem> newComboItems = new ArrayList<>();
                        List<String> dataStatusList = Lists.newArrayList("0", "1", "2", "-2", "-1");
                        for (String dataStatus : dataStatusList) {
                            for (ComboItem comboItem : comboItems) {
                                if (dataStatus.equals(comboItem.getValue())) {
                                    newComboItems.add(comboItem);
                                }
                            }
                        }
                        ((CommonFilterColumn) filterColumn).setComboItems(newComboItems);
                        filterColumn.setDefaultValues(new Object[]{"0", "1", "2"});
                    }
                }
            }
        } else {
            // Other modes remove the datastatus column, so users cannot filter by it here;
            // setFilter removes any datastatus filter as well.
            if (commonFilterColumnList != null) {
                commonFilterColumnList.removeIf(filterColumn -> filterColumn != null
                        && "datastatus".equals(filterColumn.getFieldName()));
                for (FilterColumn filterColumn : commonFilterColumnList) {
                    if ("stdscm.name".equals(filterColumn.getFieldName())) {
                        List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
                        logger.info("stdscm items is {}", JSON.toJSONString(comboItems));
                    }
                }
            }
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup mode returns before even the superclass handler, so no extra conditions are added
        // to the picker's filter columns.
        if (listShowParameter.isLookUp()) {
            return;
        }
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();

        switch (fieldName) {
            case "empgroup.name":
                // Limits employee groups to the ids the permission helper returns for the "hcdm"
                // app.
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                filters.add(empGroupFilter);
                break;
            case "stdscm.name":
                // Standard schemes are limited to the organizations the user holds permission for
                // on this entity and permission item; addBaseOrgFilter adds nothing when all orgs
                // are permitted.
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28",
                        "0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");

                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();

        // Fetched once for every F7 field, though only the scheme, job and salary-structure cases
        // use it.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28",
                "0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");

        switch (fieldName) {
            case "empgroup.name":
                QFilter empGroupFilter = new QFilter("id", "in",
                        SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                filters.add(empGroupFilter);
                break;
            case "stdscm.name":
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            case "job.name":
                addBaseOrgFilter(filters, permOrgs, "hbjm_jobhr");
                break;
            case "salaystructure.name":
                addBaseOrgFilter(filters, permOrgs, "hcdm_salaystructure");
                break;
            // Company choices follow the data rule for the adminorg property; when the helper
            // returns no rule, nothing is added and all companies remain selectable.
            case "empposorgrel.company.name":
                QFilter adminorgQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), "0VO5EV13=I9W",
                        "hcdm_adjfileinfo", "adminorg", "47150e89000000ac");
                if (adminorgQFilter != null) {
                    logger.info("open company permQFilter is {}", JSON.toJSONString(adminorgQFilter));
                    filters.add(adminorgQFilter);
                }
                break;
            default:
                break;
        }
    }

    private void addBaseOrgFilter(List<QFilter> filters, HasPermOrgResult permOrgs, String entityName) {
        // A null result or full-org permission means no restriction, so the filter list is left as
        // it is.
        if (null == permOrgs || permOrgs.hasAllOrgPerm()) {
            return;
        }
        // The helper builds the org filters for the given base-data entity; a null result adds
        // nothing.
        List<QFilter> baseOrgFilters = SalaryAdjFileServiceHelper.getBaseOrgFilters(permOrgs, entityName);
        if (null != baseOrgFilters) {
            filters.addAll(baseOrgFilters);
        }
    }

    /**
     * Removes hisversion while the history list view is active; in other views the column is
     * handled by beforeCreateListColumns.
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        for (Iterator<IListColumn> it = columnList.iterator(); it.hasNext(); ) {
            IListColumn col = it.next();
            String fieldKey = col.getListFieldKey();
            if (isHisListView() && "hisversion".equals(fieldKey)) {
                it.remove();
            }
        }
    }

    /**
     * Asks the history helper about the view itself, which differs from isFromHisList, which reads
     * only the isHistoryPage custom param; the two can disagree.
     */
    private boolean isHisListView() {
        return BaseDataHisHelper.isHisList(this.getView());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only btnok is handled; when this list is a picker under an adjustment application bill,
        // the click is cancelled if the helper reports that a selected file already exists in such
        // a bill.
        switch (key) {
            case "btnok":
                IFormView parentView = this.getView().getParentView();
                if (parentView != null && SWCStringUtils.equals("hcdm_adjapprbill",
                        parentView.getEntityId())) {
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    // Primary keys are cast to Long; the list's keys are expected to be Long ids.
                    List<Long> fileIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                    if (AdjFileCertCommonHelper.verifyExistFileNew(fileIds, this.getView())) {
                        evt.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // On the history page only the whitelisted operations run, plus any operation key
        // containing "ext". For example, "exportlistbyselectfields" runs while "audit" is
        // cancelled. The keys match the buttons added by createBillListHisBtnBar.
        boolean isHisList = isFromHisList();
        // 若为历史列表，则除导出、刷新、退出及扩展操作外均不可执行
        List<String> hisOpList = new ArrayList<>(4);
        hisOpList.add("exportlistbyselectfields");
        hisOpList.add("exportdetails");
        hisOpList.add("refresh");
        hisOpList.add("close");
        if (isHisList && !hisOpList.contains(operateKey) && !operateKey.contains("ext")) {
            args.setCancel(true);
            return;
        }
        switch (operateKey) {
            case "unable":
                beforeUnable(args);
                break;
            case "donothing_effect":
                beforeAgainEffect(args);
                break;
            case "abandon":
                // Each abandon run gets a fresh cache key, which clearCache later clears.
                setUniqueKey(formOperate);
                OperateOption option = formOperate.getOption();
                // An abandon event is begun only when the option has no event id yet, so
                // re-running with the same option reuses that event; afterDoOperation ends it.
                if (!option.tryGetVariableValue("abandonEventId", new RefObject<>())) {
                    String abandonEventId = adjFileApplicationService.beginEvent(EventTypeEnum.ADJFILE_ABANDON.getCode());
                    formOperate.getOption().setVariableValue("abandonEventId", abandonEventId);
                }
                break;
            case "audit":
                // Skips the certificate check when the superclass or an earlier step has already
                // cancelled the operation.
                if (!args.isCancel()) {
                    IListView listView = (IListView) this.getView();
                    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    if (selectedRows.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                                "SalaryFileTaxAddNewPlugin_37", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
                    QFilter filter = new QFilter("id", "in", selectedRows.stream().map(row -> {
                        return row.getPrimaryKeyValue();
                    }).collect(Collectors.toList()));
                    QFilter[] filters = new QFilter[]{filter};
                    DynamicObject[] files = serviceHelper.query(
                            SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()),
                            filters);
                    List<DynamicObject> persons = Arrays.stream(files).map(file -> {
                        return file.getDynamicObject("person");
                    }).collect(Collectors.toList());
                    // The result map holds a message and a nested "msg" map. A showMessageType of
                    // "1" with a non-empty message cancels the audit and opens the
                    // forbidden-notice form.
                    Map<String, Object> veryfiResult = AdjFileCertCommonHelper.verifyCert(persons);
                    String message = (String) veryfiResult.get("message");
                    String showMessageType = (String) ((Map) veryfiResult.get("msg")).get("showMessageType");
                    if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                        args.setCancel(true);
                        this.getView().showForm(HRCertCommonHelper
                                .getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), (String) null, (String) null));
                    }
                }
                // The cache key is set only when the audit goes ahead, so clearCache finds no key
                // after a cancelled audit.
                if (!args.isCancel()) {
                    setUniqueKey(formOperate);
                }
                break;
            case "donothing_bar_import":
                openAdjFileImportStart(formOperate);
                break;
            case "record_importdata_hr":
            // Both import-record operations need super-user status or the import permission item;
            // otherwise an error is shown and the operation is cancelled.
            case "show_record_importdata_hr":
                Long userId = RequestContext.get().getCurrUserId();
                boolean superUser = SWCPermissionServiceHelper.isSuperUser();
                boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId,
                        "0VO5EV13=I9W", "hcdm_adjfileinfo", "HRQXX2610");
                if (!superUser && !hasPermByPermItemNum) {
                    String msg = ResManager.loadKDString("无“定调薪信息”的“导入”权限，请联系管理员。",
                            "AdjFileList_11", "swc-hcdm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
                break;
            case "donothing_new_parttime":
            // Nothing to check here; the two "new" operations open their page in afterDoOperation.
            case "donothing_new_primary":
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // The bill list control is refreshed by the branches below after operations that change
        // data.
        BillList list = (BillList) this.getControl("billlistap");
        switch (operateKey) {
            case "donothing_new_parttime":
                openAddNewPage(false);
                break;
            case "donothing_new_primary":
                openAddNewPage(true);
                break;
            case "unable":
                // Refreshes and clears the cache first, then ends the unable event begun in
                // beforeUnable's confirmed pass; with no event id in the option, no event is
                // ended.
                clearCache(args, list);
                String unableEventId = formOperate.getOption().getVariableValue("unableEventId", null);
                if (StringUtils.isNotEmpty(unableEventId)) {
                    adjFileApplicationService.endEvent(Lists.newArrayList(unableEventId));
                }
                break;
            case "abandon":
                // The abandon event id was stored by beforeDoOperation; it is ended before the
                // list and cache are reset.
                String abandonEventId = formOperate.getOption().getVariableValue("abandonEventId", null);
                if (StringUtils.isNotEmpty(abandonEventId)) {
                    adjFileApplicationService.endEvent(Lists.newArrayList(abandonEventId));
                }
                clearCache(args, list);
                break;
            case "audit":
                clearCache(args, list);
                SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo",
                        this.getView());
                break;
            case "donothing_effect":
                // Only a refresh here: beforeAgainEffect sets no cache key or event, so there is
                // nothing to clear.
                list.refresh();
                SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo",
                        this.getView());
                break;
            case "donothing_revisionrecord":
                openRevisionRecordPage();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the revision record list in a new main tab, passing the selected ids; with no
     * selection an empty list is passed.
     */
    private void openRevisionRecordPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcdm_revisionrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        ListSelectedRowCollection rows = getSelectedRows();
        List<Long> selectIds = rows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
        showParameter.setCustomParam(ADJFILEIDLIST_KEY, selectIds);
        this.getView().showForm(showParameter);
    }

    /**
     * Refreshes the list, clears the selection, then empties the app-cache bucket named by the
     * uniqueKey that setUniqueKey stored. The key is removed from the option, so a repeat call
     * skips the cache, and a blank or missing key is ignored.
     */
    private void clearCache(AfterDoOperationEventArgs args, BillList list) {
        list.refresh();
        IListView view = (IListView) this.getView();
        view.clearSelection();
        FormOperate formOperate = (FormOperate) args.getSource();
        Map<String, String> variables = formOperate.getOption().getVariables();
        if (!CollectionUtils.isEmpty(variables)) {
            String uniqueKey = variables.get("uniqueKey");
            if (uniqueKey != null && uniqueKey.trim().length() != 0) {
                SWCAppCache.get(uniqueKey).clear();
                variables.remove("uniqueKey");
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 按点击的列处理超链接
        String colKey = args.getFieldName();
        // Only the number column opens the file view; links in other columns keep their default
        // handling.
        switch (colKey) {
            case "number":
                clickNumber(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CLOSECALLBACKID_ADDNEW:
                Object fileId = event.getReturnData();
                // The new-file form returns its id; a non-Long or 0 return (for example, closed
                // without saving) does nothing. Otherwise the list is refreshed and the new file
                // opened.
                if (fileId instanceof Long && !fileId.equals(0L)) {
                    this.getView().invokeOperation("refresh");
                    this.openSalaryAdjFile((Long) fileId);
                }
                break;
            case CLOSECALLBACKID_VIEW:
                break;
            // Both date dialogs route to confirmToInvokeOp, which re-invokes their operations with
            // the chosen date.
            case ACTION_ID_BSLEDCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_BSLEDCONFIRM);
                break;
            case ACTION_ID_AGAIN_EFFECTCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_AGAIN_EFFECTCONFIRM);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys of the form "addcertto<n>" trigger addCertToNum with the number after the
        // marker; "addcertto500" gives 500.
        if (itemKey.contains("addcertto")) {
            int num = Integer.parseInt(itemKey.split("addcertto")[1]);
            addCertToNum(num);
        }
    }

    /**
     * Pushes ids from (current hcdm_certdetail count + 1) up to num in batches of 4000. With a
     * count of 3 and num 9000, the batches are 4–4003, 4004–8003 and 8004–9000 (997 ids). When num
     * is at most the count, the loop does not run. A copy is passed, so clearing the buffer does
     * not affect the sent batch.
     */
    private void addCertToNum(int num) {
        List<Long> requireCertIds3 = new ArrayList<>(16);
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hcdm_certdetail");
        int total = certHelper.count(new QFilter[0]);
        for (int i = total + 1; i <= num; i ++) {
            requireCertIds3.add(Long.parseLong(String.valueOf(i)));
            if (requireCertIds3.size() >= 4000 || i == num) {
                SWCCertCommonHelper.updateCert("0VO5EV13=I9W", "hcdm_adjfileinfo",
                        new ArrayList<>(requireCertIds3));
                requireCertIds3.clear();
            }
        }
    }

    private void confirmToInvokeOp(ClosedCallBackEvent event, String confirmName) {
        Object returnData = event.getReturnData();
        // Only a Date return continues; any other return, such as a dialog closed without a date,
        // leaves the operation cancelled.
        if (returnData instanceof Date) {
            Date date = (Date) returnData;
            String dateStr = "";
            if (null != date) {
                dateStr = SWCDateTimeUtils.formatDate(date);
            }
            // A fresh option carries the confirmation flag and the formatted date; re-invoking the
            // operation makes beforeUnable or beforeAgainEffect take the confirmed branch instead
            // of reopening the dialog.
            OperateOption op = OperateOption.create();
            if (StringUtils.equals(confirmName, ACTION_ID_BSLEDCONFIRM)) {
                // 维护失效日期
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsled", dateStr);
                }

                this.getView().invokeOperation("unable", op);
            } else if (StringUtils.equals(confirmName, ACTION_ID_AGAIN_EFFECTCONFIRM)) {
                // 再次生效的维护生效日期
                op.setVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsed", dateStr);
                }
                this.getView().invokeOperation("donothing_effect", op);
            }
        }
    }

    // 失效前判定
    private void beforeUnable(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        RefObject<String> confirm = new RefObject<String>();
        OperateOption option = formOperate.getOption();
        // First pass: the confirmation flag is absent, so the operation is cancelled and a date
        // dialog is opened whose close callback re-invokes "unable" through confirmToInvokeOp. The
        // confirmed pass carries the flag and var_bsled.
        if (!option.tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);

            String caption = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));

            String title = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));

            String dateCaption = ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]);

            String content = ResManager.loadKDString("档案到失效日期后，将自动失效且不再使用该档案的数据。", "AdjFileList_0", "swc-hcdm-formplugin", new Object[0]);
            String minDate = "";
            // 打开弹框
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(caption, content, true,
                    new CloseCallBack(this, ACTION_ID_BSLEDCONFIRM), title, dateCaption, minDate);
            this.getView().showForm(bsledConfirmFormShowParameter);
        } else {
            // Confirmed pass: a cache key is set and an unable event begun once per option;
            // confirm is reused only as an output holder. afterDoOperation ends the event and
            // clears the cache.
            setUniqueKey(formOperate);
            if (!option.tryGetVariableValue("unableEventId", confirm)) {
                String unableEventId = adjFileApplicationService.beginEvent(EventTypeEnum.ADJFILE_UNABLE.getCode());
                formOperate.getOption().setVariableValue("unableEventId", unableEventId);
            }
        }

    }

    private void beforeAgainEffect(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        RefObject<String> confirm = new RefObject<String>();
        OperateOption option = formOperate.getOption();

        // Same two-pass flow as beforeUnable, for the effective date; the confirmed pass carries
        // var_bsed and sets no cache key or event.
        if (!option.tryGetVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, confirm)) {
            args.setCancel(true);

            String caption = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));

            String title = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));

            String dateCaption = ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]);

            String content = ResManager.loadKDString("档案到生效日期后，将自动生效且可使用该档案的数据。", "AdjFileList_1", "swc-hcdm-formplugin", new Object[0]);
            String minDate = "";
            // 打开弹框
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(caption, content, true,
                    new CloseCallBack(this, ACTION_ID_AGAIN_EFFECTCONFIRM), title, dateCaption, minDate);
            this.getView().showForm(bsledConfirmFormShowParameter);
        }
    }

    private void clickNumber(HyperLinkClickArgs args) {
        // Cancels the default link handling so the file opens in the custom view page, using the
        // focused row's primary key.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();
        this.openSalaryAdjFile(pkId);
    }

    /**
     * 打开查看页面
     *
     * @param pkId
     */
    private void openSalaryAdjFile(Long pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_adjsalaryfileview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The history flag passes through from a history page. Otherwise the record is looked up,
        // and a non-current version is also opened as history, so the view sees the same mode for
        // old versions.
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            showParameter.setCustomParam("isHistoryPage", customParams.get("isHistoryPage"));
        } else {
            DynamicObject dynamicObject = new SWCDataServiceHelper("hcdm_adjfileinfo")
                    .queryOne("id,iscurrentversion", pkId);
            if (!dynamicObject.getBoolean("iscurrentversion")) {
                showParameter.setCustomParam("isHistoryPage", "true");
            }
        }
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(String.valueOf(pkId));
        showParameter.setCustomParam("status", adjFileStatu);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_VIEW));
        // The page id joins this list's page id with the file id, so each file gets its own page
        // id under this list.
        showParameter.setPageId(this.getView().getPageId() + pkId);
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        // The caption is set only when the helper returns text; otherwise the form keeps its
        // default caption.
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 打开新增页面
     */
    private void openAddNewPage(boolean isPrimary) {
        // Opens a modal 890×422 add form, passing whether the file is primary and the permission
        // item. Its close callback (ADDNEW) returns the new file id to closedCallBack.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcdm_adjfileinfo");
        StyleCss css = new StyleCss();
        css.setWidth("890px");
        css.setHeight("422px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("key_custom_param_isprimary", isPrimary);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_ADDNEW));
        showParameter.setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        showParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    /**
     * Needs super-user status or the import permission item; without either, nothing opens and no
     * message is shown.
     */
    private void openAdjFileImportStart(FormOperate formOperate) {
        Long userId = RequestContext.get().getCurrUserId();
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W",
                "hcdm_adjfileinfo", "QXX0020");
        if (superUser || hasPermByPermItemNum) {
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            Map<String, Object> params = new HashMap<>(6);
            // These params feed the import start form: the app and bill ids, the operation key,
            // and the import and template plugin class names it loads.
            params.put("ServiceAppId", showParam.getServiceAppId());
            params.put("CheckRightAppId", "hcdm");
            params.put("BillFormId", ((ListShowParameter) showParam).getBillFormId());
            params.put("ListName", showParam.getCaption());
            params.put("OperateKey", "donothing_bar_import");
            params.put("BillTypeId", ((ListShowParameter) showParam).getBillTypeId());
            //当前界面的导入插件
            params.put("ImportPlugin", AdjFileBatchImportPlugin.class.getName());
            //当前的下载模板类
            params.put("CustPlugin", AdjFileDownloadTemplatePlugin.class.getName());
            params.put("PermissionItemId", formOperate.getPermissionItemId());
            // 如果当前操作的权限实体id为空，那么把操作的实体id设置成权限实体id
            String realPermissionEntityId = StringUtils.isNotBlank(formOperate.getPermissionEntityId()) ?
                    formOperate.getPermissionEntityId() : formOperate.getEntityId();
            params.put("RealPermissionEntityId", realPermissionEntityId);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hcdm_adjfileimptstart");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            showParameter.setParentPageId(view.getFormShowParameter().getPageId());
            //设置基础插件
            showParameter.addCustPlugin(AdjFileBaseImportStartPlugin.class.getName());
            this.getView().showForm(showParameter);
        }

    }

    private void setUniqueKey(FormOperate formOperate) {
        OperateOption operateOption = formOperate.getOption();
        // Page id plus a random UUID gives each operation run its own cache bucket, so two runs
        // from the same page do not share or clear each other's cache.
        String uniqueKey = this.getView().getPageId() + UUID.randomUUID().toString();
        operateOption.setVariableValue("uniqueKey", uniqueKey);
        Map<String, String> variables = operateOption.getVariables();
        // Null guard for the logging below only; the key has already been stored in the option.
        variables = variables == null ? new HashMap<>(0) : variables;
        logger.info("AdjFileList.setUniqueKey: the variables is {}", variables.toString());
        logger.info("AdjFileList.setUniqueKey: the blsed value is {}, and the uniqueKey is {}",
                variables.get("var_bsled"), variables.get("uniqueKey"));
    }

    @Override
    public void afterExportFile(ExportFileEvent event) {
        // Rewrites the exported workbook in place, hiding any column on the first sheet whose
        // header equals the localized title. Missing header cells are read as blank; any failure
        // is logged and the exported file is left unchanged.
        File file = event.getFile();
        if (file != null) {
            // 要隐藏的列
            List<String> hiddenCloumnList = Lists.newArrayList(ResManager.loadKDString("人员.工号",
                    "AdjFileList_6", "swc-hcdm-formplugin", new Object[0]));
            try (FileInputStream fis = new FileInputStream(file)) {
                Workbook wb = new XSSFWorkbook(fis);
                Sheet sheet = wb.getSheetAt(0);
                Row titleRow = sheet.getRow(0);
                // getLastCellNum is one past the last cell index, so the loop visits every header
                // cell.
                int cellNum = titleRow.getLastCellNum();
                List<Integer> hiddenColumnList = new ArrayList<>();
                for (int i = 0; i < cellNum; i++) {
                    Cell cell = titleRow.getCell(i,
                            org.apache.poi.ss.usermodel.Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    String titleValue = cell.getStringCellValue();
                    // With one title in the list, allMatch is the same as comparing the header
                    // with that title.
                    Boolean isMatch = hiddenCloumnList.stream().allMatch(obj -> obj.equals(titleValue));
                    if (isMatch) {
                        hiddenColumnList.add(i);
                    }
                }
                for (Integer hiddenColumn : hiddenColumnList) {
                    sheet.setColumnHidden(hiddenColumn, true);
                }
                // XSSFWorkbook read the whole file when it was built, so the same file can be
                // written over here.
                FileOutputStream out = new FileOutputStream(file);
                wb.write(out);
                wb.close();
                out.close();
            } catch (Throwable ex) {
                logger.error(ex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 如果是历史列表，则隐藏当前版本筛选方案和按钮
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // History page outside picker mode: the filter scheme and the write and navigation buttons
        // are hidden; createBillListHisBtnBar supplies the export, refresh and close buttons.
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))
                && ObjectUtils.isEmpty(customParams.get("addPersonFlag"))) {
            this.getView().setVisible(Boolean.FALSE, "schemefilterview");
            this.getView().setVisible(Boolean.FALSE, "tblnew", "tblsubmit", "tblaudit", "bar_import", "tbldel", "baritemap2",
                    "tblrefresh", "tblclose", "revisionrecord", "recordimport");
        }
    }
    /**
     * True whenever isHistoryPage is non-empty, whatever its value; beforeDoOperation and
     * createBillListHisBtnBar use this, not isHisListView.
     */
    private boolean isFromHisList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"));
    }
    /**
     * History page only. The standard buttons are deleted, including the keys about to be added
     * again, so a rebuild does not duplicate them; the new buttons use the operation keys that
     * beforeDoOperation's whitelist allows.
     */
    private void createBillListHisBtnBar() {
        IFormView view = this.getView();
        boolean isHisList = isFromHisList();
        if (!isHisList) {
            return;
        }
        Container toolBar = (Container) view.getControl("toolbarap");
        if (toolBar == null) {
            return;
        }
        getView().setVisible(Boolean.FALSE,
            new String[]{"tblrefreshhis", "tblclosehis"});
        toolBar.deleteControls(new String[]{"tblsubmit", "tblaudit", "tblrefreshhis",
                "tblclosehis", "export", "exportdetails", "baritemap_refresh",
                "tblclosehisnew"});
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genExportBtn(items);
        genRefreshBtn(items);
        genCloseBtn(items);
        toolBar.addControls(items);
    }
    /**
     * Adds "export data" (exportlistbyselectfields) and "view export results" (exportdetails),
     * both allowed on the history page.
     */
    private void genExportBtn(List<Map<String, Object>> items) {
        // 导出数据
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("export");
        confirmChangeBtn
            .setName(new LocaleString(ResManager.loadKDString("导出数据", "AdjFileList_12", "swc-hcdm-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("exportlistbyselectfields");
        items.add(confirmChangeBtn.createControl());
        // 导出结果
        BarItemAp exportdetailsBtn = new BarItemAp();
        exportdetailsBtn.setKey("exportdetails");
        exportdetailsBtn
            .setName(new LocaleString(ResManager.loadKDString("查看导出结果", "AdjFileList_13", "swc-hcdm-formplugin", new Object[0])));
        exportdetailsBtn.setOperationKey("exportdetails");
        items.add(exportdetailsBtn.createControl());
    }
    /**
     * The refresh button's key matches one deleted in createBillListHisBtnBar before the buttons
     * are added again.
     */
    private void genRefreshBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(
            new LocaleString(ResManager.loadKDString("刷新", "AdjFileList_9", "swc-hcdm-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }
    /**
     * The close button is given a new key and the whitelisted "close" operation, replacing the
     * hidden history close buttons.
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn
            .setName(new LocaleString(ResManager.loadKDString("退出", "AdjFileList_10", "swc-hcdm-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }


}
