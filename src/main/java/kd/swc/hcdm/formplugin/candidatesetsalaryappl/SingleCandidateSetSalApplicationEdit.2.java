/*
 * Drives a single-candidate salary-setting form. propertyChanged receives each field edit and
 * routes it to a per-field handler. For risky edits (candidate, salary management org, country,
 * salary structure, standard scheme), the handler stores the old and new values in the page cache
 * as Base64-serialized DynamicObjects and opens a confirm box. confirmCallBack reads the answer by
 * callback id and either applies the change and clears dependent data, or restores the cached old
 * value without firing change events. After every edit, a field map supplied by extension plugins
 * copies the new value into the person entry.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.HcdmCandidateSetSalApplFieldMapExtPluginImpl;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

    // Brackets each propertyChanged call with a start entry and an end entry tagged [offer].
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    // Filled lazily by getFieldMap on first use and then reused. It maps a changed property name
    // to the person-entry field that receives the same value.
    private Map<String, String> fieldMap;

    // Every confirm box in this class registers this plugin as its listener, so each callback id
    // below pairs with one show*Confirm method or submit prompt. Yes applies the pending change
    // held in the page cache; any other result undoes it or drops the pending flag.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // 确认回调id
        String callBackId = event.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        switch (event.getCallBackId()) {
            // On Yes, re-invokes the operation whose key was cached under
            // confirm_matchfile_option; any other answer discards that cached key.
            case "confirm_matchFile":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    this.getView().invokeOperation(this.getPageCache().get("confirm_matchfile_option"), operateOption);
                } else {
                    pageCache.remove("confirm_matchfile_option");
                }
                break;
            case "changecandidate":
                if (MessageBoxResult.Yes.equals(result)) {
                    // 选择是，人员信息，定薪信息面板的所有信息重置
                    String newOnBrdInfoDyStr = pageCache.get("newcandidate");
                    String oldOnBrdInfoDyStr = pageCache.get("oldcandidate");
                    pageCache.remove("oldcandidate");
                    pageCache.remove("newcandidate");
                    DynamicObject newOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newOnBrdInfoDyStr);
                    DynamicObject oldOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldOnBrdInfoDyStr);
                    this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
                    this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
                } else {
                    // 还原候选人的值
                    this.setOldValue("oldcandidate", "newcandidate", "selectcandidate");

                }
                break;
            case "changeorg":
                // 修改薪酬管理组织
                if (MessageBoxResult.Yes.equals(result)) {
                    // 清除单据信息
                    this.cleanSalaryStructureAndRelatedField();
                    // Only an org change also clears the salary adjustment type; a country change
                    // leaves it as is.
                    this.setSalaryAdjType(null);
                } else {
                    this.setOldValue("oldorgdy", "", "org");
                }
                break;
            case "changecountry":
                // 修改属地
                if (MessageBoxResult.Yes.equals(result)) {
                    // 清除单据信息
                    this.cleanSalaryStructureAndRelatedField();
                } else {
                    this.setOldValue("oldcountrydy", "", "country");
                }
                break;
            case "changesalarystructure":
                // The new structure is written first. The detail entries are then emptied and the
                // model cache refreshed before standard items are rebuilt and totals recalculated,
                // so no row of the old structure survives into the total.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 重新设置值
                    String newSalaryStructureStr = pageCache.get("newSalaryStructure");
                    pageCache.remove("newSalaryStructure");
                    pageCache.remove("oldSalaryStructure");
                    DynamicObject newSalaryStructureDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newSalaryStructureStr);
                    this.setSalaryStructureDBFieldAndFindStdScm(newSalaryStructureDy);
                    // 删除所有分录
                    this.getModel().deleteEntryData("persetsalrec");
                    this.getModel().updateCache();
                    this.setStandardItem();
                    this.calTotalAmount();
                    this.getView().updateView();
                } else {
                    // 还原薪酬结构
                    this.setOldValue("oldSalaryStructure", "newSalaryStructure", "showsalarystructure");
                }
                break;
            case "clearstdscm":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newStdScmStr = pageCache.get("newStdScm");
                    pageCache.remove("newStdScm");
                    pageCache.remove("oldStdScm");
                    DynamicObject newStdScmDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newStdScmStr);
                    // This box is opened only when the new scheme is null, so newStdScmDy is null
                    // here and the person entry's scheme is cleared.
                    this.yesToClearStdScm(newStdScmDy);
                } else {
                    this.setOldValue("oldStdScm", "newStdScm", "showstdscmvid");
                }
                break;
            case "call_submiteffect":
                // The confirm flag is set both on the operation option and in the page cache
                // before submiteffect runs again.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    pageCache.put("confirm_submiteffect", "1");
                    this.getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            // Both entry-confirm ids share this branch, and the id picks the operation to re-run:
            // call_submit_entryconfirm re-runs submit, call_submiteffect_entryconfirm re-runs
            // submiteffect.
            case "call_submit_entryconfirm":
            case "call_submiteffect_entryconfirm":
                if (MessageBoxResult.Yes.equals(result)) {
                    pageCache.put("confirm_submiteffect", "1");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    this.getView().invokeOperation(callBackId.equals("call_submit_entryconfirm") ? "submit" : "submiteffect", operateOption);
                } else {
                    // Declining clears the cached confirm flag, so a stale Yes is not carried into
                    // a later submit.
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 恢复属性
     *
     * @param oldValueCacheKey
     * @param newValueCacheKey
     * @param key
     */
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String key) {
        // Restores field key from the value cached under oldValueCacheKey. It returns silently
        // when nothing is cached. Both cache keys are removed afterwards and only that field's
        // control is refreshed.
        String oldDyStr = this.getPageCache().get(oldValueCacheKey);
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Writing inside beginInit/endInit keeps propertyChanged from firing, which would
        // otherwise reopen the confirm flow for the restored value.
        model.beginInit();
        this.getModel().setValue(key, oldDy);
        model.endInit();
        this.getPageCache().remove(oldValueCacheKey);
        this.getPageCache().remove(newValueCacheKey);
        this.getView().updateView(key);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Redraws the whole view only after a successful save, submit, unsubmit or refreshonbrd.
        // Moving detail rows up or down always reapplies the column locks, whatever the operation
        // result.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "refreshonbrd".equals(operateKey)) && operationResult.isSuccess()) {
            this.getView().updateView();
        }
        if (operateKey.equals("moveentryup") || operateKey.equals("moveentrydown")) {
            this.lockItemEntrySomeColumn();
        }
    }


    /**
     * 修改候选人弹框提醒.
     * 修改后清除人员信息和定薪信息面板信息,
     * 重置人员信息页面信息
     *
     * @param args
     */
    private void showCandidateConfirm(PropertyChangedArgs args) {
        // A cached setcandidatenullandstop of "1" is consumed and the method stops at once. A
        // first selection (old value null) fills the form without asking. Replacing an existing
        // candidate caches both values and asks first.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldOnBrdInfoDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newOnBrdInfoDy = (DynamicObject) changeData[0].getNewValue();
        String setCandidateNullAndStop = this.getPageCache().get("setcandidatenullandstop");
        if ("1".equals(setCandidateNullAndStop)) {
            this.getPageCache().remove("setcandidatenullandstop");
            return;
        }
        if (Objects.isNull(oldOnBrdInfoDy)) {
            // 当原来值不存在的时候，清空所有的值后自动填充新的值
            this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
            this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
        } else {
            String msg = ResManager.loadKDString("更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？", "SingleCandidateSetSalApplicationEdit_23", "swc-hcdm-formplugin", new Object[0]);
            // Any pair left from an earlier prompt is removed before the new pair is stored.
            this.getPageCache().remove("oldcandidate");
            this.getPageCache().remove("newcandidate");
            this.getPageCache().put("oldcandidate", SerializationUtils.serializeToBase64(oldOnBrdInfoDy));
            this.getPageCache().put("newcandidate", SerializationUtils.serializeToBase64(newOnBrdInfoDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changecandidate", this));
        }
    }

    /**
     * 修改薪酬管理组织时候的提示信息.
     *
     * @param args
     */
    private void showOrgConfirm(PropertyChangedArgs args) {
        // Compares by id, so picking the same org again (old id 100, new id 100) returns without a
        // prompt. Clearing an existing org still prompts, and a first selection never does.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        // 如果修改前和修改后的值一样，则直接返回
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString("修改薪酬管理组织，将清除单据信息，确定修改？", "SingleCandidateSetSalApplicationEdit_24", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldorgdy");
            this.getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeorg", this));
        }
    }

    /**
     * 修改属地时候
     *
     * @param args
     */
    private void showCountryConfirm(PropertyChangedArgs args) {
        // No same-value check is made here, so any change to an existing country, including
        // clearing it, prompts. Only the old value is cached.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString("修改或删除薪酬管理属地，将清除单据信息，确定修改？", "SingleCandidateSetSalApplicationEdit_25", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldcountrydy");
            this.getPageCache().put("oldcountrydy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changecountry", this));
        }
    }

    /**
     * 修改薪酬结构时候的提示面板
     *
     * @param args
     */
    private void showSalaryStructureConfirm(PropertyChangedArgs args) {
        // Prompts only when an old structure exists and the entity already has salary records.
        // Otherwise the new structure is applied at once, the detail entries are emptied, and
        // totals and standard items are recomputed.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(this.getModel().getDataEntity(true), false)) {
            String msg = ResManager.loadKDString("修改薪酬结构，以下存在关联关系的数据将被清空。\r\n"
                + "定薪明细信息：列表中所有定薪人员定薪数据。", "SingleCandidateSetSalApplicationEdit_26", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldSalaryStructure");
            this.getPageCache().remove("newSalaryStructure");
            this.getPageCache().put("oldSalaryStructure", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newSalaryStructure", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changesalarystructure", this));
        } else {
            // 将值复制到表单上面
            this.setSalaryStructureDBFieldAndFindStdScm(newDy);
            // 删除所有分录
            this.getModel().deleteEntryData("persetsalrec");
            this.calTotalAmount();
            this.setStandardItem();
        }
    }

    /**
     * 修改薪酬体系时候的提示面板
     *
     * @param args
     */
    private void showStdScmConfirm(PropertyChangedArgs args) {
        // A non-null new scheme is applied immediately without asking. Only clearing a scheme that
        // existed, while salary records exist, opens a prompt. Clearing with no records does
        // nothing here, although the field mapping in propertyChanged still runs.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(newDy)) {
            // 存在值直接更改定薪信息的值
            this.yesToChangeStdScm(newDy);
        } else {
            // 修改前薪酬体系存在，但是现在是空直接弹窗
            if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(this.getModel().getDataEntity(true), true)) {
                String msg = ResManager.loadKDString("修改薪酬体系，以下存在关联关系的数据将被清空。\r\n"
                    + "定薪明细信息：列表中所有定薪人员定薪数据。", "SingleCandidateSetSalApplicationEdit_41", "swc-hcdm-formplugin", new Object[0]);
                this.getPageCache().remove("oldStdScm");
                this.getPageCache().remove("newStdScm");
                this.getPageCache().put("oldStdScm", SerializationUtils.serializeToBase64(oldDy));
                this.getPageCache().put("newStdScm", SerializationUtils.serializeToBase64(newDy));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearstdscm", this));
            }
        }
    }

    // Derives the salary structure from the scheme first, then copies the scheme into the person
    // entry's stdscmvid, then rebuilds standard items.
    private void yesToChangeStdScm(DynamicObject newDy) {
        // 更改定薪信息里面定薪数据
        this.setSalStructureByStdScm(newDy);
        // 设置值到人员信息
        this.setValueToPersonEntry("stdscmvid", newDy);
        this.setStandardItem();
    }

    // Writes newDy into the person entry's stdscmvid, clears the scheme-derived columns on every
    // detail row, and recomputes the total.
    private void yesToClearStdScm(DynamicObject newDy) {
        // 设置值到人员信息
        this.setValueToPersonEntry("stdscmvid", newDy);
        // 清除掉全部的定薪信息
        this.clearItemInfoFromStdScm(null);
        this.calTotalAmount();
    }

    /**
     * 清除定薪明细中取自薪酬体系的信息
     *
     * @param index 行号，为空时清除所有行
     */
    private void clearItemInfoFromStdScm(Integer index) {
        // A null index means every row is cleared.
        this.clearItemInfoFromStdScm(index, null);
    }

    // Sets each field in CandidateSetSalApplyHelper.getByStdScmFields to null on the chosen rows,
    // skipping any named in notClearFileds. Example: index 2 with a set holding one of those
    // fields clears all the others on the third row only.
    private void clearItemInfoFromStdScm(Integer index, Set<String> notClearFileds) {
        // Init mode stops each cleared cell from firing propertyChanged and its recalculations.
        this.getModel().beginInit();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("persetsalrec");
        for (int i = 0; i < rows.size(); i++) {
            if (index == null || index == i) {
                for (String getByStdScmField : CandidateSetSalApplyHelper.getByStdScmFields) {
                    // 如果传递的不清除字段列表不为空，并且包含当前字段，则不执行
                    if (!CollectionUtils.isEmpty(notClearFileds) && notClearFileds.contains(getByStdScmField)) {
                        continue;
                    }
                    this.getModel().setValue(getByStdScmField, null, i);
                }
            }
        }
        // The grid is redrawn after leaving init mode, and the column locks are applied again
        // after the redraw.
        this.getModel().endInit();
        this.getView().updateView("persetsalrec");
        this.lockItemEntrySomeColumn();
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        // For grade and rank lookups, limits the choices to records whose salarystandardid equals
        // the row's salarystd id. Example: a row on standard 5 offers only grades of standard 5.
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        // 如果是档位或则职级还需要对取值加上控制
        if ("grade".equals(propertyName) || "rank".equals(propertyName)) {
            Long tabId = beforeSetItemValueEventArgs.getDataEntity().getLong("salarystd.id");
            beforeSetItemValueEventArgs.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Routes by property name. Fields named show* are display fields, and setDBField copies
        // them into their stored fields.
        String propertyName = args.getProperty().getName();
        LOGGER.info("[offer]propertyChanged propertyName{} start", propertyName);
        switch (propertyName) {
            // 选择候选人时候的确认操作
            case "selectcandidate":
                this.showCandidateConfirm(args);
                break;
            case "org":
                this.showOrgConfirm(args);
                break;
            case "country":
                this.showCountryConfirm(args);
                break;
            // 设置生效日期
            case "showsetsalaryeffdt":
                // The new effect date is also pushed down to the detail rows' effect dates.
                this.setDBField(args);
                // 设置值到定薪信息生效日期
                this.setRecordEntryEffectDate(args);
                break;
            // 设置托管员工
            case "showescrowstaff":
                // The admin org is set from the escrow staff before the staff value itself is
                // copied.
                this.setShowAdminOrg(args);
                this.setDBField(args);
                break;
            case "showempgroup":
            case "showdepcytype":
                this.setDBField(args);
                break;
            case "showadminorg":
                this.setDBField(args);
                this.setEscrowStaff();
                break;
            case "showsalarystructure":
                this.showSalaryStructureConfirm(args);
                break;
            // Grade, rank, amount, frequency and currency all end by recalculating the total, so
            // it always reflects the edited row.
            case "grade":
                this.setValueAfterChangeGrade(args);
                this.calTotalAmount();
                break;
            case "rank":
            case "amount":
                this.calculateValues(args);
                this.calTotalAmount();
                break;
            case "frequency":
            case "currency":
                this.calTotalAmount();
                break;
            case "standarditem":
                this.getSalaryStdAndCoeffcient(args);
                break;
            case "showstdscmvid":
                this.showStdScmConfirm(args);
                break;
            case "itembsed":
                this.resetMatchResultWhenBsedChanged(args);
                break;
            // If any detail row has isfromoffer set, the method returns at once. That skips the
            // standard item refresh, the field mapping below and the end log entry.
            case "setsalaryeffdt":
                DynamicObjectCollection itemEntrys = this.getModel().getEntryEntity("persetsalrec");
                for (DynamicObject itemEntry : itemEntrys) {
                    if (itemEntry.getBoolean("isfromoffer")) {
                        return;
                    }
                }
                this.setStandardItem("setsalaryeffdt");
                break;
            default:
                break;

        }
        // 字段映射
        Map<String, String> fieldMap = this.getFieldMap();
        if (!CollectionUtils.isEmpty(fieldMap)) {
            ChangeData[] changeData = args.getChangeSet();
            Object newValue = changeData[0].getNewValue();
            String name = fieldMap.get(propertyName);
            if (!Strings.isNullOrEmpty(name)) {
                // 设置相关值
                this.setValueToPersonEntry(name, newValue);
            }
        }
        LOGGER.info("[offer]propertyChanged propertyName{} end", propertyName);
    }

    /**
     * 拓展插件添加字段
     *
     * @return
     */
    private Map<String, String> getFieldMap() {
        // Built once: an empty map is created, then the addFields extension point is called
        // through HRPluginProxy, with HcdmCandidateSetSalApplFieldMapExtPluginImpl as the default,
        // and callAfter lets each plugin add entries. If none add any, the map stays empty and
        // propertyChanged skips mapping.
        if (this.fieldMap == null) {
            this.fieldMap = Maps.newHashMap();
            HRPluginProxy<IHcdmCandidateSetSalApplExtPlugin> pluginProxy = HRPlugInProxyFactory.create(new HcdmCandidateSetSalApplFieldMapExtPluginImpl(), IHcdmCandidateSetSalApplExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin#addFields", null);
            pluginProxy.callAfter(plugin -> _lambda$getFieldMap$0((IHcdmCandidateSetSalApplExtPlugin) plugin));
        }
        return this.fieldMap;
    }

    /**
     * 人员信息中的薪酬体系版本与其原始版本不一致时，替换为原始版本
     */
    private void updateStdScmToBoid() {
        // Reads the first person row. When its scheme version id differs from its boid, it loads
        // the hcdm_stdscm record by boid and writes it to both the row and showstdscmvid in init
        // mode. Example: vid 12 with boid 10 is replaced by record 10. Equal ids leave everything
        // untouched.
        DynamicObject personDyn = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long stdScmVid = personDyn.getLong("stdScmvid.id");
        long stdScmBoid = personDyn.getLong("stdScmvid.boid");
        if (stdScmVid != stdScmBoid) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hcdm_stdscm");
            DynamicObject stdScmBoidDyn = helper.loadSingle(stdScmBoid);
            this.getModel().beginInit();
            personDyn.set("stdScmvid", stdScmBoidDyn);
            this.getModel().setValue("showstdscmvid", stdScmBoidDyn);
            this.getModel().endInit();
            this.getView().updateView("showstdscmvid");
        }
    }

}
