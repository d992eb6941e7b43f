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
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 个人设薪申请(编辑页面)
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Used to log records whose scheme-structure-item key has no control info.
     */
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    private Map<String, String> fieldMap;

    /**
     * Record fields that survive when setStandardItem deletes and recreates the rows; values are
     * matched back by standard item id, so an item that is no longer in the scheme loses them.
     */
    private Set<String> rollbackFileds = Sets.newHashSet(new String[]{"remark", "issend"});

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
        boolean isDraft = (boolean) getModel().getDataEntity().getBoolean("isdraft");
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
