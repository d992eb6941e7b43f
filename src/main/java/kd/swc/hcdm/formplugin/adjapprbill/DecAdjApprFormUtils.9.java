/*
 * Keeps the salary declaration and adjustment approval bill form consistent by recomputing derived
 * entry values and refreshing form controls, all through static helpers. Entry rows of
 * "adjapprdetailentry" are read from the IDataModel and results are written back through
 * modelSetValueIfExist, so fields absent from the form are skipped rather than failing. Currency
 * handlers run recalculation, dependent-field filling, field enablement and formatting in a fixed
 * order. Salary-standard match results arrive as a nested map keyed by Long ids and are resolved
 * per row by getSalaryStdMatchResult. Those results drive copying of standard-comparison values,
 * clearing of dependent fields and tip notifications.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {

    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);
    /**
     * Fields that depend on the standard comparison. They are handed to every ShowMatchTipVo, and
     * getClearFieldByMatchResult clears them together with the comparison. These are the same
     * three values setStdScmRelationInfoFromMatchResult copies from a match result, so copying and
     * clearing stay symmetric.
     */
    private static List<String> clearFieldsWithStdScm = Lists.newArrayList(
            "dy_excesscontrol",
            "dy_ismatchgraderank",
            "dy_matchstrategy");

    /**
     * Derives dy_amountlogic, the entry amount expressed in the standard's currency. For
     * declaration attribution the current standard's currency is used. Otherwise the
     * pre-adjustment standard's currency is used when present, falling back to the current
     * standard. Example: amount 100 with rate 7.1 gives 710 when dy_quotetype is true, and 100 /
     * 7.1 = 14.08 when it is false.
     */
    public static void setLogicAmount(int[] rowIndexes, IDataModel billModel) {
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
            BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
            Boolean quoteType = billEntryRow.getBoolean("dy_quotetype");
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            DynamicObject preSalaryStdDyObj = billEntryRow.getDynamicObject("dy_presalarystd");

            // Rows without a standard or an amount are skipped, so their existing dy_amountlogic
            // is left as it was.
            if (salaryStdDyObj == null || amount == null) {
                continue;
            }

            long stdCurrency;
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                stdCurrency = salaryStdDyObj.getLong("currency.id");
            } else {
                if (preSalaryStdDyObj != null) {
                    stdCurrency = preSalaryStdDyObj.getLong("currency.id");
                } else {
                    stdCurrency = salaryStdDyObj.getLong("currency.id");
                }
            }

            // 申报的币种
            long decCurrency = billEntryRow.getLong("dy_currency.id");

            if (billModel != null) {
                // When both currencies match, the amount is copied as is and no exchange rate is
                // needed.
                if (stdCurrency == decCurrency) {
                    modelSetValueIfExist(billModel, "dy_amountlogic", amount, rowIndex);
                } else if (exrateValue != null && BigDecimal.ZERO.compareTo(exrateValue) != 0) {
                    // Reached only with a non-null, non-zero rate. A missing or zero rate leaves
                    // dy_amountlogic untouched, which also keeps the division below from dividing
                    // by zero.
                    if (quoteType) {
                        BigDecimal logicAmount = amount.multiply(exrateValue);
                        modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                    } else {
                        // Division keeps two decimals with half-up rounding, so a non-terminating
                        // quotient cannot raise an ArithmeticException.
                        BigDecimal logicAmount = amount.divide(exrateValue, 2, BigDecimal.ROUND_HALF_UP);
                        modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                    }
                }
            }

        }
    }

    /**
     * 调整币种变化时，需重新计算调整几个字段
     */
    public static void calDataWhenAdjCurrencyChange(int[] rowIndexes, IFormView billView, String operateType) {
        // The three steps below run in this order on the same rows. Only the last step needs the
        // view itself; the first two work on the model alone.
        IDataModel billModel = billView.getModel();

        // 重算 调整数据
        calcAdjAmountWithChangeData("3", "calcWithCurExchange", rowIndexes, billModel, null, operateType);

        // 填充调整计算逻辑相关的一些其它字段
        setAdjCalcFieldAfter(rowIndexes, billModel);

        // 设置字段是否可编辑
        setFieldEnableWithCalcType(rowIndexes, billModel, billView);
    }

    /**
     * 申报币种变化时，重算申报金额并刷新币种符号与金额格式
     */
    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView billView) {
        // Unlike the adjustment-currency handler, this path recomputes only the final declared
        // amount and then refreshes display concerns.
        IDataModel billModel = billView.getModel();

        // 重算申报金额
        calcDecAdjFinalAmount(rowIndexes, billModel, null);

        // The currency sign is taken from the declared currency field "dy_currency" of each row.
        setCurrencySign(rowIndexes, billView, billModel, "dy_currency");

        // 格式化金额
        formatAmountResult(billView);
    }

    /**
     * 根据职等职级关系设置金额标准范围显示名
     */
    public static void setAmountStdRangeIfCalTypeIsGradeRank(int[] rowIndexes, IFormView billView) {
        // Works in two passes over the rows: it first collects every non-empty dy_salargrel
        // relation string, then resolves grade and rank names for all of them in one call, and
        // finally writes a display name per row.
        IDataModel billModel = billView.getModel();

        // 获取项目是否使用职级的标识
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        // Reduces the per-item flags to a lookup by row index, which the second loop reads with
        // the same row numbers.
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        // 获取职等职级名称信息并赋值
        List<String> personRangeList = new ArrayList<>(1);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
            if (StringUtils.isNotEmpty(personRange)) {
                personRangeList.add(personRange);
            }
        }
        // If no row has a relation string, no names are looked up and no display value is written
        // for any row.
        if (CollectionUtils.isNotEmpty(personRangeList)) {
            GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(personRangeList);

            // Every requested row is visited here, including rows whose dy_salargrel was empty;
            // for those, a null relation is passed to the conversion.
            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
                Boolean isUseRank = itemUseRankMap.get(rowIndex);
                AmountStdRangeEntity amountStdRangeEntity =
                        GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(personRange, isUseRank, gradeAndRankNameEntity);
                // The range entity is serialized to JSON before it is formatted against the
                // looked-up names.
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
        }
    }

    /**
     * 保存entry行下的数据，重新初始化数据集合
     */
    public static void updateEntryRowIfCalTypeChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        // Changed rows are saved first so that edits held for those rows are persisted before the
        // entry data may be rebuilt.
        IDataModel billModel = billView.getModel();

        //保存当前调整业务表中发生变化的行数据
        saveAdjApprChangedEntryRows(billView, billModel);

        // 重新初始化dataEntity
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            // Only adjustment attribution rebuilds the entries. The data entity and the metadata
            // of "adjapprdetailentry" are handed to the grid helper together with the model.
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            DecAdjApprGridHelper.updateEntryRowIfCalTypeChange(dataEntity, entityType, attributionType, billModel);
        }
    }

    /**
     * 业务操作前保存数据
     */
    public static void doSaveBeforeDoOperation(IFormView billFormView) {
        // 调整字段配置id
        Long adjFieldCfgId = (Long) billFormView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        // The custom parameter is cast to Long and stored as the field configuration. After the
        // rows, label, QR code and tab title are refreshed, the "changedEntryRow" page-cache entry
        // is removed last so no stale changed-row data outlives the save.
        billFormView.getModel().setValue("adjfieldcfg", adjFieldCfgId);

        // 保存明细行的数据
        saveEntryDataBeforeAddFile(billFormView, billFormView.getModel());

        // 同步单据编号标签和二维码
        changeLabelWhenBillnoChange(billFormView);

        // 更新tab的标签显示名
        UpdateTabNameHelper.updateTabName(billFormView, "billno");

        // 清除页面缓存中的变化行数据
        billFormView.getPageCache().remove("changedEntryRow");
    }

    /**
     * 单据编号字段值变化时，需要更新标签名和二维码编号
     *
     * @param billView 单据表单视图
     */
    public static void changeLabelWhenBillnoChange(IFormView billView) {
        // The label is always overwritten, even with a null bill number.
        IDataModel billModel = billView.getModel();
        String billNo = (String) billModel.getValue("billno");

        Label billNoLabel = billView.getControl("billno1");
        QRCode qrCode = billView.getControl("qrcodeap");

        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            // A bill with no number yet gets a whitespace-only QR value instead of an empty one.
            qrCode.setUrl("            ");
        }
    }

    /**
     * 设置调整金额计算方式为必填项
     *
     * @param billView 单据表单视图
     */
    public static void setCalTypeMustInput(IFormView billView) {
        // Only adjustment attribution marks "caltype" as required. Other attributions leave the
        // control's required flag as it was; it is never reset to false here.
        IDataModel billModel = billView.getModel();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);

        // 调整
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            ComboEdit calTypeComboEdit = billView.getControl("caltype");
            calTypeComboEdit.setMustInput(true);
        }
    }

    /**
     * Copies the standard-comparison version, excess control, grade-rank flag and match strategy
     * from each row's match result. Rows with no result are logged and skipped, keeping their
     * current values.
     */
    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }

            modelSetValueIfExist(model, "dy_stdscmvent", salaryStdMatchResultNew.getStdScmVid(), rowIndex);
            modelSetValueIfExist(model, "dy_excesscontrol", salaryStdMatchResultNew.getExcessControl(), rowIndex);
            modelSetValueIfExist(model, "dy_ismatchgraderank", salaryStdMatchResultNew.getIsMatchGradeRank(), rowIndex);
            modelSetValueIfExist(model, "dy_matchstrategy", salaryStdMatchResultNew.getMatchStrategy(), rowIndex);
        }
    }

    /**
     * Applies the single-row tip and clearing logic to each requested row. Rows without a match
     * result are logged and skipped.
     */
    public static void showMatchTipAndClearRelationField(int[] rowIndexes, IFormView view, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, MatchOperate operate) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }
            showMatchTipAndClearRelationFieldOneRow(view, operate, rowIndex, billEntryRow, salaryStdMatchResultNew);
        }
    }

    /**
     * Builds the description of which fields to clear for one row: "dy_standarditem" as the item
     * key, "dy_stdscmvent" as the comparison key, and the three field lists. Row index, seq,
     * person, number and file number identify the row in the tip text.
     */
    public static void showMatchTipAndClearRelationFieldOneRow(IFormView view, MatchOperate operate, int rowIndex, DynamicObject billEntryRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
        showMatchTipVo.setItemKey("dy_standarditem");
        showMatchTipVo.setItemName(billEntryRow.getString("dy_standarditem.name"));
        showMatchTipVo.setPersonName(billEntryRow.getString("dy_name"));
        showMatchTipVo.setPersonNumber(billEntryRow.getString("dy_number"));
        showMatchTipVo.setFileNumber(billEntryRow.getString("dy_adjfile.number"));
        showMatchTipVo.setScmKey("dy_stdscmvent");
        showMatchTipVo.setRowIndex(rowIndex);
        showMatchTipVo.setSeq(billEntryRow.getInt("seq"));
        showMatchTipVo.setClearFieldsWithStdScm(clearFieldsWithStdScm);
        showMatchTipVo.setClearFieldsWithStdTable(clearFieldsWithStdTable);
        showMatchTipVo.setClearFieldsWithItem(clearFieldsWithItem);

        showTipAndClearFieldValueByMatchResult(view, salaryStdMatchResultNew, showMatchTipVo, operate);
    }

    /**
     * Only shows a message and never clears fields. The operation is fixed to CHANGEBSED, and the
     * VO carries just the item name and seq. Nothing is shown when the result is null or the page
     * flag disables tips.
     */
    public static void showTipNotificationByMatchResult(IFormView view, SalaryStdMatchResultNew salaryStdMatchResultNew, String itemName, Integer seq) {
        if (salaryStdMatchResultNew == null) {
            return;
        }
        // 根据页面标识判断是否需要弹提示消息
        if (!ShowMatchTipHelper.isNeedShowTipWithFlag(view)) {
            return;
        }

        StdTabNotFoundType stdTableNotFoundType = salaryStdMatchResultNew.getStdTableNotFoundType();
        ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
        showMatchTipVo.setItemName(itemName);
        showMatchTipVo.setSeq(seq);
        // Blank tips are filtered out before they are shown.
        String clearTips = ShowMatchTipHelper.getFinalMatchTip(showMatchTipVo, stdTableNotFoundType, MatchOperate.CHANGEBSED);
        if (StringUtils.isNotBlank(clearTips)) {
            view.showTipNotification(clearTips);
        }

    }

    /**
     * Resolves which fields the not-found type requires clearing, writes null to each of them, and
     * drops their change flags. It then restores the comparison key in one case and finally shows
     * the tip.
     */
    public static void showTipAndClearFieldValueByMatchResult(IFormView view, SalaryStdMatchResultNew salaryStdMatchResultNew, ShowMatchTipVo vo, MatchOperate operate) {
        if (salaryStdMatchResultNew == null) {
            return;
        }

        StdTabNotFoundType stdTableNotFoundType = salaryStdMatchResultNew.getStdTableNotFoundType();
        // 获取需要清除的字段
        LinkedHashSet<String> clearFields = getClearFieldByMatchResult(vo, stdTableNotFoundType, operate);
        if (CollectionUtils.isNotEmpty(clearFields)) {
            for (String clearField : clearFields) {
                // Fields are nulled in the set's insertion order, so the item key goes first when
                // it is included.
                modelSetValueIfExist(view.getModel(), clearField, null, vo.getRowIndex());
            }


            // The model context holds a map from row index to field key to change flag. Removing
            // the cleared fields for this row means they no longer carry a flag after being
            // nulled.
            Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = (Map<Integer, Map<String, AtomicBoolean>>) view.getModel().getContextVariable("entryFieldChangeBitMap");
            if (MapUtils.isNotEmpty(entryFieldChangeBitMap)) {
                Map<String, AtomicBoolean> stringAtomicBooleanMap = entryFieldChangeBitMap.get(vo.getRowIndex());
                if (MapUtils.isNotEmpty(stringAtomicBooleanMap)) {
                    for (String clearField : clearFields) {
                        stringAtomicBooleanMap.remove(clearField);
                    }
                }

            }
            // 特殊处理：项目不在标准对照中时，仍需反写标准对照
            if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM && clearFields.contains(vo.getItemKey())) {
                // For ITEM_NOTEXIST_INSCM the comparison key is not in the clear set. The match
                // result's comparison version is still written after the item is cleared.
                modelSetValueIfExist(view.getModel(), vo.getScmKey(), salaryStdMatchResultNew.getStdScmVid(), vo.getRowIndex());
            }
            logger.info("showTipAndClearFieldValueByMatchResult clearFields = {}, stdTableNotFoundType = {}", clearFields, stdTableNotFoundType);
        }

        // 项目被清除时，提示中不显示项目名称
        if (clearFields.contains(vo.getItemKey())) {
            // Once the item is cleared, its name is removed from the VO so the tip does not
            // mention it.
            vo.setItemName(null);
        }

        // 进行Tip提示
        String messageInfo = ShowMatchTipHelper.getFinalMatchTip(vo, stdTableNotFoundType, operate);
        // Unlike showTipNotificationByMatchResult, only null is filtered here, not blank text; the
        // page flag is also checked.
        if (messageInfo != null && ShowMatchTipHelper.isNeedShowTipWithFlag(view)) {

            view.showTipNotification(messageInfo);
        }
    }

    /**
     * Maps the not-found type and operation to the fields to clear. A LinkedHashSet keeps
     * insertion order and drops duplicates shared between lists. Example: a null type (a match was
     * found) with CHANGEBSED clears the comparison and table fields, and with CHANGEITEM only the
     * table fields. NOSTDSCM_INBSED clears the item, comparison key and every list regardless of
     * operation. Any other type, or an unlisted operation for a null type, yields an empty set.
     */
    private static LinkedHashSet<String> getClearFieldByMatchResult(ShowMatchTipVo vo, StdTabNotFoundType stdTableNotFoundType, MatchOperate operate) {
        LinkedHashSet<String> clearFields = Sets.newLinkedHashSetWithExpectedSize(16);
        if (stdTableNotFoundType == null) {
            if (operate == MatchOperate.CHANGEBSED) {
                clearFields.addAll(vo.getClearFieldsWithStdScm());
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            } else if (operate == MatchOperate.CHANGEITEM) {
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            }
        } else if (stdTableNotFoundType == StdTabNotFoundType.NOSTDSCM_INBSED) {
            // 基础字段没有维护标准对照 不区分是调整还是申报
            clearFields.add(vo.getItemKey());
            clearFields.addAll(vo.getClearFieldsWithItem());
            clearFields.add(vo.getScmKey());
            clearFields.addAll(vo.getClearFieldsWithStdScm());
            clearFields.addAll(vo.getClearFieldsWithStdTable());
        } else if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM) {
            // 清除项目及其相关字段
            clearFields.add(vo.getItemKey());
            clearFields.addAll(vo.getClearFieldsWithItem());
            clearFields.addAll(vo.getClearFieldsWithStdScm());
            clearFields.addAll(vo.getClearFieldsWithStdTable());
        } else if (stdTableNotFoundType == StdTabNotFoundType.STD_UNUSEABLE
                || stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSTD
                || stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTSETSTD_INSCM
                || stdTableNotFoundType == StdTabNotFoundType.BSED_NOTMATCHWITH_SCMVID) {
            // 标准表不可用时，按操作类型清除标准对照相关字段和标准表相关字段
            if (operate == MatchOperate.CHANGEBSED) {
                // For the unusable-standard group, comparison fields are cleared only when the
                // basic field changed. The table fields are cleared for either CHANGEBSED or
                // CHANGEITEM.
                clearFields.addAll(vo.getClearFieldsWithStdScm());
            }
            if (operate == MatchOperate.CHANGEBSED || operate == MatchOperate.CHANGEITEM) {
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            }
        }
        return clearFields;
    }

    @Deprecated
    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        // Collects the indexes of rows whose standard table changed, so the caller learns which
        // rows were cleared.
        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            // A row with no match result counts as having a null new table, so it changes only if
            // the row currently has a table.
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);

            if (isTabIdChanged) {
                changedRows.add(rowIndex);
                // Clears the standard and every value derived from it in one pass: interval
                // bounds, percentages, frequency, the grade-rank relation, grade and rank, and the
                // computed matching and amount fields.
                modelSetValueIfExist(billModel, "dy_salarystd", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_frequency", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salargrel", null, rowIndex);
                // 清除职等职级相关字段
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                // 补充清除计算结果相关字段
                // 匹配结果
                modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_itemmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_itemmax", null, rowIndex);
            }
        }
        // Converts the boxed row list back into an int array in the order the rows were visited.
        return changedRows.stream().mapToInt(o -> o).toArray();
    }

    private static boolean checkStdTableIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        long oldStdTableId = billEntryRow.getLong("dy_salarystd.id");
        // Treats a missing match result as a null new table version.
        return checkIdChanged((salaryStdMatchResultNew == null ? null : salaryStdMatchResultNew.getStdTableVid()), oldStdTableId);
    }

    /**
     * True in three cases: an existing id was removed (old > 0, new null or 0), an id was added
     * (old 0, new > 0), or an id was replaced by a different one. Examples: old 5, new 5 gives
     * false; old 5, new null gives true; old 0, new 0 gives false.
     */
    public static boolean checkIdChanged(Long newValue, Long oldStdTableId) {
        return oldStdTableId > 0 && (newValue == null || newValue == 0) || oldStdTableId == 0 && newValue != null && newValue > 0 || oldStdTableId > 0 && newValue > 0 && !newValue.equals(oldStdTableId);
    }

    @Deprecated
    public static void clearCoefficientRelateInfoWhenCoefficientChanged(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            boolean isCoefficientIdChanged = checkCoefficientIsChanged(salaryStdMatchResult, billEntryRow);

            // Only the coefficient is cleared; the standard table fields are left alone.
            if (isCoefficientIdChanged) {
                logger.info("clearCoefficientRelateInfoWhenCoefficientChanged");
                modelSetValueIfExist(billModel, "dy_coefficient", null, rowIndex);
            }
        }
    }

    private static boolean checkCoefficientIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        // Uses the same three cases as checkIdChanged, applied to the coefficient version. A
        // missing result counts as removal when the row has a coefficient. The last comparison
        // unboxes the Long, so versions are compared by value.
        long oldCoefficientId = billEntryRow.getLong("dy_coefficient.id");
        return (oldCoefficientId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0))
                || (oldCoefficientId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0)
                || (oldCoefficientId > 0 && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0 && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
    }

}
