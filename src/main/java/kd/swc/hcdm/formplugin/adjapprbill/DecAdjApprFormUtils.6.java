/*
 * Static helpers for the salary decision and adjustment approval bill form. They attach the
 * exchange-rate-date tooltip, enable entry fields on single rows, register F7 listeners and set
 * per-row currency formats. They also rebuild the footer total from a cached baseline keyed by
 * currency and frequency: stored amounts of changed rows are subtracted and their current amounts
 * added. The entry operations (copy, delete, currency change, recalculation) first call
 * saveAdjApprChangedEntryRows and then hand the bill entity to DecAdjApprGridHelper, usually after
 * setting isdraft to YES.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {

    /**
     * 维护汇率日期 - 提示信息
     * @param attributionType
     * @param formView
     */
    public static void changeExchangeRateDateTips(String attributionType, IFormView formView) {
        // The control under KEY_EXCHANGERATEDATE must exist and be a DateEdit; otherwise the cast
        // or the later addTips call throws.
        DateEdit exchangeRateDateEdit = (DateEdit)formView.getControl(DecAdjApprConstants.KEY_EXCHANGERATEDATE);
        Tips tips = new Tips();
        tips.setType("text");
        // 定调薪
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)){
            // All five placeholders {0} to {4} are filled with CRLF, so each numbered point of the
            // localized text shows on its own line in the tooltip.
            tips.setContent(new LocaleString(ResManager.loadKDString("一、哪种情况会进行汇率换算："
                            + "{0} 1）当定薪币种与薪酬标准币种不一致，定薪金额会使用汇率进行换算。"
                            + "{1} 2）当定薪币种与薪酬标准币种不一致，薪酬比率、薪酬渗透率会使用汇率进行换算。"
                            + "{2} 二、汇率如何进行换算："
                            + "{3} 1）有直接汇率：优先取汇率表中生效日期<=定调薪汇率日期的直接汇率进行换算。"
                            + "{4} 2）无直接汇率：无直接汇率：取汇率表中生效日期<=定调薪汇率日期的间接汇率进行换算。",
                    "DecAdjApprFormUtils_11","swc-hcdm-formplugin", new Object[]{"\r\n","\r\n","\r\n","\r\n","\r\n"})));
        } else {
            // 调薪
            tips.setContent(new LocaleString(ResManager.loadKDString("一、哪种情况会进行汇率换算："
                            + "{0} 1）当上一次与本次调薪币种不一致，计算调薪金额、金额会使用汇率进行换算。"
                            + "{1} 2）当本次调薪币种与薪酬标准表币种不一致，计算薪酬比率、薪酬渗透率会使用汇率进行换算。"
                            + "{2} 二、汇率如何进行换算："
                            + "{3} 1）有直接汇率：优先取汇率表中生效日期<=调薪汇率日期的直接汇率进行换算。"
                            + "{4} 2）无直接汇率：取汇率表中生效日期<=调薪汇率日期的间接汇率进行换算。",
                    "DecAdjApprFormUtils_12", "swc-hcdm-formplugin", new Object[]{"\r\n","\r\n","\r\n","\r\n","\r\n"})));
        }
        exchangeRateDateEdit.addTips(tips);
    }



    /**
     * 设置表单上单据体字段控件的可用状态
     *
     * @param view
     *            表单View
     * @param value
     *            可用状态
     * @param entryRowIndex
     *            单据体行索引
     * @param ctlKeys
     *            表单控件集合
     */
    public static void setEnable(IFormView view, Boolean value, final int entryRowIndex, final String... ctlKeys) {
        // Each key is handled on its own. A key with no control, no bound property, or a property
        // whose parent is not an EntryType is skipped, so header fields passed here change
        // nothing; an empty key list does nothing.
        for (String ctlKey : ctlKeys) {
            Control ctl = view.getControl(ctlKey);
            if (ctl == null) {
                continue;
            }
            // Every control found for these keys is cast to FieldEdit, so a key naming a non-field
            // control throws ClassCastException.
            IDataEntityProperty iDataEntityProperty = ((FieldEdit)ctl).getProperty();
            if (iDataEntityProperty == null) {
                continue;
            }
            IDataEntityType iDataEntityType = iDataEntityProperty.getParent();
            if (!(iDataEntityType instanceof EntryType)) {
                continue;
            }
            ((FieldEdit)ctl).setEnable("", value, entryRowIndex);
        }
    }

    /**
     * 注册 F7事件
     *
     * @param plugin
     * @param baseDataFields
     */
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, Collection<String> baseDataFields) {
        // A null or empty field list, or a plugin that implements neither listener interface,
        // leads to no registration.
        if (!CollectionUtils.isEmpty(baseDataFields)) {
            if (plugin instanceof BeforeF7SelectListener || plugin instanceof AfterF7SelectListener) {
                for (String baseDataField : baseDataFields) {
                    // Keys with no control on the view are skipped instead of failing.
                    BasedataEdit basedataEdit = plugin.getView().getControl(baseDataField);
                    if (basedataEdit == null) {
                        continue;
                    }
                    // The plugin registers itself, so its own beforeF7Select callback runs for
                    // every listed basedata field.
                    if (plugin instanceof BeforeF7SelectListener) {
                        basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
                    }
                }
            }
        }
    }

    /**
    * 设置定调薪每行不同货币的显示格式
    * @param rowIndexes
    * @param formView
    * @param billModel
    * @param buildKey
    */
   public static void setCurrencySign(int[] rowIndexes,IFormView formView,IDataModel billModel,String buildKey){
      // The entry grid must be a DecAdjApprEntryGrid. buildKey names both the entry property and
      // the row field that holds the currency object, and that property is looked up once, outside
      // the loop.
      DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
      EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
      IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(buildKey);
      for(int rowIndex:rowIndexes){
           DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
           // The currency read from each row is passed with the shared property to setFmtInfo, so
           // every row is formatted by its own currency.
           DynamicObject currencyDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,buildKey,null);
           entryGrid.setFmtInfo(iDataEntityProperty,currencyDyObj);
      }
   }

    /**
    * 更新定调薪单据体货币与金额的显示格式
    * @param rowIndexes
    * @param formView
    * @param buildKey
    */
   public static void updateCellFmt(int[] rowIndexes,IFormView formView,List<String> buildKey){
      // Each row index gets one updateCellFmt call with the same key list; an empty index array
      // does nothing.
      DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
      for(int rowIndex:rowIndexes){
         entryGrid.updateCellFmt(buildKey,rowIndex);
      }
   }


    /**
     * 修改表尾汇总信息
     */
    public static void updateFormatAmountResult(IFormView billView, String attributionType) {
        // Example with a cached baseline {"1_2":100}: a changed row of currency 1 and frequency 2
        // stored 30 and now holds 50. The subtraction leaves 70, the merge adds 50 to give 120,
        // and "1_2" is then removed from the changed map so it is not counted twice.
        IDataModel billModel = billView.getModel();
        List<DynamicObject> changedEntryRows = DecAdjApprFormUtils.getChangedEntryRows(billView, billModel);
        // 已修改行按 货币_频率 汇总的金额
        Map<String, BigDecimal> changedEntryRowAmountMap = null;
        // DECATTRTYPE sums dy_amount and other types sum dy_actualamount. This must match the
        // amount or actualamount column used in removeChangedEntryRowAmount, so the same figure is
        // both subtracted and added back.
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_amount");
        } else {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_actualamount");
        }

        // 原定调薪数据
        IPageCache pageCache = billView.getPageCache();
        // The page cache must already hold an "amountResultMap" JSON object; there is no fallback
        // when it is absent.
        Map<Long, Map<Long, BigDecimal>> amountResultMap = parseAmountResultMap(pageCache);

        // 移除已修改数据 BigDecimal总额 - 数据库中的数据 + 修改的数据
        removeChangedEntryRowAmount(attributionType, billModel, changedEntryRows, amountResultMap);

        // 处理剩余未修改的数据
        Map<String, BigDecimal> amountMap = new HashMap<>(amountResultMap.size());
        // The nested baseline is flattened back to "currency_frequency" keys, the same format
        // getChangedEntryRowAmountMap builds, so both maps can be matched by key.
        amountResultMap.keySet()
                .forEach(currencyId -> amountResultMap.get(currencyId).keySet()
                        .forEach(frequencyId -> amountMap.putIfAbsent(String.format("%s_%s", currencyId, frequencyId), amountResultMap.get(currencyId).get(frequencyId))));

        // 处理已修改数据并更新
        Iterator<Map.Entry<String, BigDecimal>> iterator = amountMap.entrySet().iterator();
        // Inside the loop, put only replaces the value of a key that already exists, which is not
        // a structural change to the HashMap, so the iterator stays valid. Removing entries from
        // the other map during the loop is also allowed.
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> amount = iterator.next();
            String amountKey = amount.getKey();
            // Any changed-row sum left in changedEntryRowAmountMap after this loop is for a
            // currency/frequency pair missing from the baseline, such as a newly added pair.
            BigDecimal changedEntryRowAmount = changedEntryRowAmountMap.get(amountKey);
            if (changedEntryRowAmount != null) {
                amountMap.put(amountKey, amount.getValue().add(changedEntryRowAmount));
                changedEntryRowAmountMap.remove(amountKey);
            }
        }

        // 处理格式化汇总金额
        List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountMap,billModel);
        // 新增加的数据
        List<String> propChangeAmountResult = DecAdjApprGridHelper.getFormatAmountResult(changedEntryRowAmountMap,billModel);
        // Formatted baseline totals and totals for new pairs are merged and then sorted as
        // strings, so the order is lexicographic, not by amount. An empty result shows "0";
        // otherwise the parts are joined with "+".
        amountResultList.addAll(propChangeAmountResult);
        // 升序排序
        Collections.sort(amountResultList);
        Label totalAmountLabel = billView.getControl("adjtotalamount");
        totalAmountLabel.setText((CollectionUtils.isEmpty(amountResultList)) ? "0" : StringUtils.join(amountResultList.toArray(), "+"));
        // 刷新统计面板
        billView.updateView("statisticpanel");
    }

    /**
     * 处理被变动行的总额 changedEntryRowAmountMap（新增的数据）
     *
     * @param changedEntryRows 被修改的行
     * @return {货币_频率:操作总金额}
     */
    private static Map<String, BigDecimal> getChangedEntryRowAmountMap(List<DynamicObject> changedEntryRows, String columnKey) {
        // Rows whose column is null are left out of the sum. Rows are grouped by
        // "currencyId_frequencyId" and added from zero; for example, two rows of currency 1 and
        // frequency 2 holding 10 and 15 give {"1_2":25}.
        return changedEntryRows.stream()
                .filter(changedEntryRow -> changedEntryRow.getBigDecimal(columnKey) != null)
                .collect(Collectors.groupingBy(key -> String.format("%s_%s", key.getLong("dy_currency.id"),
                                key.getLong("dy_frequency.id")),
                        Collectors.mapping(value -> value.getBigDecimal(columnKey), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
    }

    /**
     * 处理定调薪人员数据总额 amountResultMap（已存在数据）
     *
     * @param pageCache
     * @return {货币:{频率，操作总金额}}
     */
    private static Map<Long, Map<Long, BigDecimal>> parseAmountResultMap(IPageCache pageCache) {
        // Values are parsed as BigDecimal, so cached amounts keep their decimal precision.
        Map<String, BigDecimal> amountResultMap = JSON.parseObject(pageCache.get("amountResultMap"),
                new TypeReference<Map<String, BigDecimal>>() {
                },
                //需保留字段顺序
                Feature.OrderedField);
        Map<Long, Map<Long, BigDecimal>> newAmountResultMap = new HashMap<>(amountResultMap.size());
        Map<Long, BigDecimal> freqToAmountMap;
        for (Map.Entry<String, BigDecimal> entry : amountResultMap.entrySet()) {
            String currFreqGroupKey = entry.getKey();
            BigDecimal amount = entry.getValue();
            // A key such as "1_2" is split and converted to a Long array [1, 2]. Each cached key
            // must have exactly two numeric parts, or the indexing or conversion below fails.
            Long[] currFreqGroupKeys = (Long[]) ConvertUtils.convert(currFreqGroupKey.split("_"), Long.class);
            // computeIfAbsent creates the inner map the first time a currency appears, so the get
            // that follows returns it. putIfAbsent keeps the first amount if a currency/frequency
            // pair repeats.
            newAmountResultMap.computeIfAbsent(currFreqGroupKeys[0], o -> Maps.newHashMap());
            if (newAmountResultMap.get(currFreqGroupKeys[0]) != null) {
                // 存在原货币键值对
                newAmountResultMap.get(currFreqGroupKeys[0]).putIfAbsent(currFreqGroupKeys[1], amount);
            } else {
                // 不存在原货币键值对
                freqToAmountMap = new HashMap<>(1);
                freqToAmountMap.putIfAbsent(currFreqGroupKeys[1], amount);
                newAmountResultMap.put(currFreqGroupKeys[0], freqToAmountMap);
            }
        }
        return newAmountResultMap;
    }

    /**
     * 从currFreqToAmountMap中减去已修改行在数据库中的原金额（对currFreqToAmountMap进行操作）
     *
     * @param billModel
     * @param changedEntryRows    被修改的行
     * @param currFreqToAmountMap {货币:{频率，操作总金额}}
     */
    private static void removeChangedEntryRowAmount(String attributionType, IDataModel billModel, List<DynamicObject> changedEntryRows, Map<Long, Map<Long, BigDecimal>> currFreqToAmountMap) {
        // adjperentryid ties each changed row to its stored person-entry row. The row's own id is
        // the person id, used to limit the query to the people actually changed.
        Set<Long> changeEntryIdSet = changedEntryRows.stream().map(dyObj -> dyObj.getLong("adjperentryid")).collect(Collectors.toSet());

        List<Long> changeAdjPersonIdList = changedEntryRows.stream()
                .map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());

        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        // The bill's primary key must be a Long; the query is limited to this bill.
        Long pkValue = (Long)billModel.getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjPersonIdList(changeAdjPersonIdList);

        // The currency, frequency and both amount columns are loaded, so either attribution branch
        // below can read its column.
        DynamicObject[] adjApprPersonObjs = DecAdjApprGridHelper.getAdjApprPersonData("id, entryentity, entryentity.currency, entryentity.frequency, entryentity.amount, entryentity.actualamount", adjApprPerQueryParam);
        for (DynamicObject adjApprPersonObj : adjApprPersonObjs) {
            DynamicObjectCollection adjApprPersonEntryObjs = adjApprPersonObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjApprPersonEntryObj : adjApprPersonEntryObjs) {
                // Only stored entries that match a changed row are subtracted. Other entries of
                // the same person stay in the baseline because they are not added back later.
                if (changeEntryIdSet.contains(adjApprPersonEntryObj.getLong("id"))) {
                    long currencyId = adjApprPersonEntryObj.getLong("currency.id");
                    long frequencyId = adjApprPersonEntryObj.getLong("frequency.id");
                    BigDecimal entryAmount = null;
                    if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("amount");
                    } else {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("actualamount");
                    }
                    // A null stored amount subtracts nothing, just as getChangedEntryRowAmountMap
                    // skips null current amounts.
                    if (Objects.isNull(entryAmount)) {
                        continue;
                    }

                    Map<Long, BigDecimal> freqToAmountMap = currFreqToAmountMap.get(currencyId);
                    // If the currency or the frequency is not in the baseline, nothing is
                    // subtracted and no new key is created here.
                    if (MapUtils.isNotEmpty(freqToAmountMap)) {
                        BigDecimal amount = freqToAmountMap.get(frequencyId);
                        if (Objects.isNull(amount)) {
                            continue;
                        } else {
                            // compareTo treats 0 and 0.00 as equal. An exact zero removes the
                            // pair, so it disappears from the footer unless a changed row adds it
                            // back; any other difference is stored and may be negative.
                            if (amount.subtract(entryAmount).compareTo(BigDecimal.ZERO) == 0) {
                                freqToAmountMap.remove(frequencyId);
                            } else {
                                freqToAmountMap.put(frequencyId, amount.subtract(entryAmount));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加文件之前，保存单据体已修改行
     *
     * @param billView  表单View
     * @param billModel 表单数据模型
     */
    public static void saveEntryDataBeforeAddFile(IFormView billView, IDataModel billModel) {
        // Does the same as saveEntryDataBeforePageInfoChange: both only call
        // saveAdjApprChangedEntryRows with the same arguments.
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
     * 翻页之前，保存单据体已修改行
     *
     * @param billView  表单View
     * @param billModel 表单数据模型
     */
    public static void saveEntryDataBeforePageInfoChange(IFormView billView, IDataModel billModel){
        saveAdjApprChangedEntryRows(billView, billModel);
    }


    /**
     * 清空分录数据，并将单据标记为草稿
     * @param billModel
     */
    public static void deleteAllEntryRows(IDataModel billModel) {
        // The bill is marked as a draft before every entry row is deleted. The primary key is cast
        // to Long for the helper.
        DynamicObject dataEntity = billModel.getDataEntity(true);
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        Object pkValue = dataEntity.getPkValue();
        DecAdjApprGridHelper.deleteAllEntryRows((Long) pkValue, dataEntity);
    }

    /**
     * 删除定调薪项目时删除对应分录
     * @param billView
     * @param stdItemOldIdList
     * @param adjPersonDyObjs
     */
    public static void doDeleteEntryIfDeleteStdItem(IFormView billView, List<Long> stdItemOldIdList,DynamicObject[] adjPersonDyObjs) {
        IDataModel billModel = billView.getModel();
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // The draft flag is set on the same entity object that the helper then uses to remove
        // entries for the deleted standard items.
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        DecAdjApprGridHelper.deleteEntryIfDeleteStdItem(dataEntity,stdItemOldIdList,adjPersonDyObjs);
    }

    /**
     * 币种变化，更新分录数据
     * @param billView
     * @param attributionType
     * @param adjPersonEntityType
     */
    public static void updateEntryRowIfCurrencyChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        IDataModel billModel = billView.getModel();
        // The new currency is read from the header before any change is made. Pending row edits
        // are then saved before the draft flag is set and the helper recalculates the rows.
        Object currency = billModel.getValue("currency");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        saveAdjApprChangedEntryRows(billView, billModel);
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // For DECATTRTYPE, updateEntryRowData runs with the new currency; any other attribution
        // type recalculates through calcAdjRangeAndAmount.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)){
            DecAdjApprGridHelper.updateEntryRowData(dataEntity,entityType,currency);
        } else {
            DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity,entityType,currency);
        }
    }

    /**
     * 更新单据体汇率和金额信息
     * @param billView
     */
    public static void updateEntryRowData(IFormView billView) {
        IDataModel billModel = billView.getModel();
        int rowCount = billModel.getEntryRowCount("adjapprdetailentry");
        // With no entry rows, nothing is saved or recalculated. Unlike a currency change, a null
        // currency is passed to the helper and isdraft is not touched.
        if(rowCount>0){
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            // 先存储用户改动的数据
            saveAdjApprChangedEntryRows(billView,billModel);
            // 重新汇算分录里的金额信息
            DecAdjApprGridHelper.updateEntryRowData(dataEntity,entityType,null);
        }
    }

    /**
     * 复制单据体分录
     *
     * @param billView
     * @param billModel
     * @param adjPersonEntityType
     */
    public static void copyEntryRows(IFormView billView, IDataModel billModel, DynamicObjectType adjPersonEntityType) {
        EntryGrid entryGrid = billView.getControl("adjapprdetailentry");
        // The selected rows are read into objects before saveAdjApprChangedEntryRows runs. If
        // nothing is selected, the save still happens but no copy is made.
        int[] beCopyRows = entryGrid.getSelectRows();
        List<DynamicObject> beCopyRowDyObjList = new ArrayList<>(10);
        for (int beCopyRowIndex : beCopyRows) {
            beCopyRowDyObjList.add(billModel.getEntryRowEntity("adjapprdetailentry", beCopyRowIndex));
        }
        EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        if(CollectionUtils.isNotEmpty(beCopyRowDyObjList)){
            DecAdjApprGridHelper.copyEntryRowsNew(beCopyRowDyObjList,dataEntity);
        }
    }

    /**
     * 删除分录（删除指定行）
     * @param billView
     * @param billModel
     * @param selectRowIds
     */
    public static void deleteEntryRows(IFormView billView, IDataModel billModel, String selectRowIds) {
        // Changed rows are saved before deletion, and selectRowIds is passed to the helper exactly
        // as received.
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        DecAdjApprGridHelper.deleteEntryRows(dataEntity,selectRowIds);
    }

}
