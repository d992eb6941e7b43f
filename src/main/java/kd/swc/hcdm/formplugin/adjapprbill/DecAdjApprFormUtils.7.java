/*
 * Helpers for the adjustment approval bill form that record which detail rows were edited, save
 * the bill as a draft, check required header fields, and recompute row amounts after pastes or
 * other changes. Edited row indexes are kept as a JSON integer set under the page cache key
 * "changedEntryRow". collectChangeRowIndex writes that set. getChangedEntryRows and
 * saveAdjApprChangedEntryRows read it, and the save passes the raw string to the "savedraft"
 * operation. batchCopyGradeAndRank runs a fixed chain of steps: record rows, resolve pasted names
 * to ids, look up standards, compute amounts, then derived fields. calcAdjAmountWithChangeData
 * picks the Excel-add, Excel-update or page calculation for each row by scene code.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no state of its own; everything shared between calls lives in the view's page cache or in
 * the bill model, and every entry access goes through "adjapprdetailentry" by row index.
 */
public class DecAdjApprFormUtils {

    /**
     * 有修改时将单据标记为暂存，并以暂存操作保存单据。
     */
    public static void saveAdjApprChangedEntryRows(final IFormView billView, final IDataModel billModel) {
        IPageCache pageCache = billView.getPageCache();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Null or empty when no entry row has been recorded; the same string is later forwarded
        // unchanged as the operation variable.
        String changedEntryRowIndexes = pageCache.get("changedEntryRow");

        // 如果修改了信息，将单据状态改为暂存
        DynamicObject dataEntity = billModel.getDataEntity(true);
        if (StringUtils.isNotEmpty(changedEntryRowIndexes)) {
            dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        }
        // Only the set stored under key -1 is consulted here; a non-empty set there marks the bill
        // as a draft even when no entry row changed.
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get("changedPropertyMap"), new TypeReference<Map<Integer, Set<String>>>() {
        }, Feature.OrderedField);
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            Set<String> changedPropertySet = changedPropertyMap.get(-1);
            if (CollectionUtils.isNotEmpty(changedPropertySet)) {
                dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
            }
        }
        // This check runs after both draft checks so that it wins: on the audit view of an
        // ADJATTRTYPE bill, isdraft ends as NO even if rows or properties changed.
        boolean isWfApprPage = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
            && isAuditView(billView.getFormShowParameter());
        // 调薪调岗的审批页面需要将isdraft置为否
        if (isWfApprPage) {
            dataEntity.set("isdraft", YesOrNoEnum.NO.getCode());
        }

        // The configuration id comes from the form's custom parameter and is copied into the
        // adjfieldcfg field before the save so the saved bill carries it.
        Long adjFieldCfgId = (Long) billView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        billModel.setValue("adjfieldcfg", adjFieldCfgId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);// 变化的字段所在行的索引

        OperationServiceImpl operationServiceImpl = new OperationServiceImpl();
        List<DynamicObject> adjApprBillDyObjList = Lists.newArrayList(dataEntity);

        // The operation runs in-process on a one-element array holding the whole bill entity, not
        // only the changed rows; the option tells it which row indexes changed.
        operationServiceImpl.localInvokeOperation("savedraft", adjApprBillDyObjList.toArray(new DynamicObject[0]),
            option);

    }

    /**
     * 得到修改过的数据
     */
    public static List<DynamicObject> getChangedEntryRows(final IFormView billView, final IDataModel billModel) {
        // Indexes are grid positions recorded by collectChangeRowIndex; nothing here checks them
        // against the current entry size.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
            new TypeReference<Set<Integer>>() {
            }, Feature.OrderedField);
        List<DynamicObject> changedEntryRows = new ArrayList<DynamicObject>();
        // With nothing cached the method returns an empty list; otherwise rows follow the
        // iteration order of the parsed set, not grid order.
        if (!CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            for (Integer rowIndex : changedEntryRowIdSet) {
                DynamicObject entryRowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                changedEntryRows.add(entryRowEntity);
            }
        }
        return changedEntryRows;
    }

    /**
     * 批量复制薪级和职级，并重新计算粘贴行的金额
     *
     * @param columnMap 被复制的列及其行索引和值
     * @param billView 单据视图
     */
    public static void batchCopyGradeAndRank(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        // 更新缓存，标记修改行索引
        final IDataModel billModel = billView.getModel();
        // Each key is a pasted column field and each tuple pairs a row index with the pasted
        // value; only dy_amount among the keys is checked by name further down.
        Set<String> beCopyColumnKeys = columnMap.keySet();
        List<Integer> rowIndexesList = new ArrayList<>(columnMap.size());
        columnMap.values().stream().forEach(item -> item.stream().forEach(tuple -> rowIndexesList.add(tuple.item1)));
        // Flattens row indexes from every pasted column and keeps each once in first-seen order,
        // e.g. dy_grade rows 2,3 and dy_rank rows 3,4 give 2,3,4 if grade is iterated first.
        int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray(); // 粘贴的行索引
        // Rows are recorded as changed before any recalculation, so a later save sees them even if
        // values are cleared below.
        collectChangeRowIndex(rowIndexes, billView);
        Set<Long> salaryStdIdSet = getBeCopyEntryRowStdIds(rowIndexes, billModel);
        // 新粘贴的薪级数据是否在薪酬标准中
        compareSetNewGradeOrRankId(columnMap, rowIndexes, salaryStdIdSet, billModel);
        // 查询薪酬项目使用职级
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = getStdAmountQueryResult(rowIndexes,
            billModel);
        // Amounts from grade or rank are computed before the final amounts, which depend on them.
        calcAmountByGradeOrRank(rowIndexes, billModel, itemUseRankMap, salaryStdAmountQueryResult);
        calcDecAdjFinalAmount(rowIndexes, billModel, null);
        // Pasted amounts overwrite the computed ones, and only afterwards are the logic amounts
        // and calculated fields derived, so those follow the pasted values.
        if (beCopyColumnKeys.contains("dy_amount")) {
            setRowAmountByBeCopyedAmount(columnMap, billView);
        }
        setLogicAmount(rowIndexes, billModel);
        setCalcFieldAfter(rowIndexes, billModel);
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Only ADJATTRTYPE bills get the extra calculation, with scene code "3" and change type
        // "calcWithAmount" passed literally; the page scene is the only one that reads the change
        // type.
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, billModel, null, null);
        }
        // 字段赋值 是否超过标准
        setOverStandardType(rowIndexes, billView, billModel);
    }

    /**
     * Precondition: columnMap must contain dy_amount, since its list size is read at once;
     * batchCopyGradeAndRank only calls this when the key is present.
     */
    public static void setRowAmountByBeCopyedAmount(Map<String, List<Tuple<Integer, Object>>> columnMap,
        IFormView billView) {
        List<Tuple<Integer, Object>> copyAmountList = columnMap.get("dy_amount");
        List<Integer> rowIndexesList = new ArrayList<>(copyAmountList.size());
        // Row indexes are taken from every pasted column, so a row pasted only in another column
        // has no amount entry and gets dy_amount cleared; e.g. grade at row 5 and amount "100" at
        // row 6 leave row 5 null and row 6 "100".
        columnMap.values().stream().forEach(item -> item.stream().forEach(tuple -> rowIndexesList.add(tuple.item1)));
        // 数值复制
        if (CollectionUtils.isNotEmpty(rowIndexesList)) {
            int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray(); // 粘贴选中的行
            Map<Integer, Object> copyAmountMap = new HashMap<>(copyAmountList.size());
            for (Tuple copyAmountTuple : copyAmountList) {
                // If one row appears twice in the amount list, the later tuple's value replaces
                // the earlier one.
                copyAmountMap.put((Integer) copyAmountTuple.item1, copyAmountTuple.item2);
            }
            IDataModel billModel = billView.getModel();
            for (int rowIndex : rowIndexes) {
                // Pasted values are cast to String; a missing or empty value clears the field
                // rather than leaving the old amount.
                String amount = (String) copyAmountMap.get(rowIndex);
                if (StringUtils.isEmpty(amount)) {
                    modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amount", amount, rowIndex);
                }
            }
        }
    }

    /**
     * Pasted grade and rank values are display names; each is turned into an id through the row's
     * own salary standard, and rows that cannot be resolved are cleared and recalculated.
     */
    private static void compareSetNewGradeOrRankId(Map<String, List<Tuple<Integer, Object>>> columnMap,
        int[] rowIndexes, Set<Long> salaryStdIdSet, IDataModel billModel) {
        List<Tuple<Integer, Object>> gradeTuples = columnMap.get("dy_grade");
        List<Tuple<Integer, Object>> rankTuples = columnMap.get("dy_rank");
        Map<Long, Map<Long, SalaryGradeEntity>> gradeMap = GradeRankHelper.queryGradeData(salaryStdIdSet);
        Map<Long, Map<Long, SalaryRankEntity>> rankMap = GradeRankHelper.queryRankData(salaryStdIdSet);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
            // dy_salargrel is JSON mapping a grade id to a list of ids; its keys are the grades a
            // pasted grade must belong to.
            Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel,
                new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);
            // Rows with no salary standard or no relation data are skipped and keep whatever the
            // paste left in them.
            if (salaryStdId == 0 || MapUtils.isEmpty(matchRangeMap)) {
                continue;
            }
            Map<Long, SalaryGradeEntity> gradeEntityMap = gradeMap.get(salaryStdId);
            // Collectors.toMap throws if two grades of one standard share a name, so grade names
            // are expected to be unique per standard.
            Map<String, Long> gradeNameToIdMap = gradeEntityMap.values().stream()
                .collect(Collectors.toMap(SalaryGradeEntity::getGradeName, SalaryGradeEntity::getId));

            if (MapUtils.isNotEmpty(gradeNameToIdMap) && !CollectionUtils.isEmpty(gradeTuples)) {
                for (Tuple<Integer, Object> gradeTuple : gradeTuples) {
                    Long gradeId = gradeNameToIdMap.get(gradeTuple.item2);
                    Set<Long> gradeIdSet = matchRangeMap.keySet();
                    // Tuples are checked in list order: the first one that names this row with a
                    // grade that is in the relation keys sets the id and stops the loop. Each
                    // tuple checked before it, including tuples for other rows, clears grade,
                    // amount and standard amount and recalculates this row.
                    if (gradeTuple.item1.equals(rowIndex) && !Objects.isNull(gradeId) && gradeIdSet.contains(gradeId)) {
                        modelSetValueIfExist(billModel, "dy_grade", gradeId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        // calcDataWhenGradeChange is run for this one row so fields that depend on
                        // the grade follow the cleared value.
                        calcDataWhenGradeChange(new int[] {rowIndex}, billModel);
                    }
                }
            }
            // 设置职级
            Map<Long, SalaryRankEntity> rankEntityMap = rankMap.get(salaryStdId);
            Map<String, Long> rankNameToIdMap = rankEntityMap.values().stream()
                .collect(Collectors.toMap(SalaryRankEntity::getRankName, SalaryRankEntity::getId));

            if (MapUtils.isNotEmpty(rankNameToIdMap) && !CollectionUtils.isEmpty(rankTuples)) {
                for (Tuple<Integer, Object> rankTuple : rankTuples) {
                    Long rankId = rankNameToIdMap.get(rankTuple.item2);
                    // Unlike grade, a pasted rank only needs to exist by name in the row's
                    // standard; it is not checked against the relation map.
                    if (rankTuple.item1.equals(rowIndex) && !Objects.isNull(rankId)) {
                        modelSetValueIfExist(billModel, "dy_rank", rankId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[] {rowIndex}, billModel);
                    }
                }
            }
        }
    }

    /**
     * Collects the salary standard of each pasted row; the set drops duplicates, so the grade and
     * rank queries run once per distinct standard.
     */
    private static Set<Long> getBeCopyEntryRowStdIds(int[] rowIndexes, IDataModel billModel) {
        Set<Long> salaryStdIdSet = new HashSet<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            salaryStdIdSet.add(salaryStdId);
        }
        return salaryStdIdSet;
    }
    /**
     * 采集修改的行数据
     */
    public static void collectChangeRowIndex(int[] rowIndexes, final IFormView billView) {
        // Merges the new indexes into the cached set and writes it back, e.g. cached [1,4] plus
        // new [4,7] gives [1,4,7]; the same indexes end up stored whether or not a set was cached
        // before.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
            new TypeReference<Set<Integer>>() {
            }, Feature.OrderedField);
        if (CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            changedEntryRowIdSet = new HashSet<>(16);
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        } else {
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        }
        pageCache.put("changedEntryRow", JSON.toJSONString(changedEntryRowIdSet));
    }

    /**
     * 保存所有分录的调薪调岗上下限和调整幅度
     */
    public static void calcAdjRangeAndAmount(final IFormView billView, final IDataModel billModel) {
        DynamicObjectCollection billEntryRows =
            billModel.getEntryEntity("adjapprdetailentry");
        // With no entry rows nothing is saved or computed.
        if (CollectionUtils.isEmpty(billEntryRows)) {
            return;
        }
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // The entry's entity type is read from the bill's metadata and handed to the range
        // calculation with the bill entity.
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // The draft save runs first, and the range and amount calculation then works on the same
        // data entity fetched above.
        saveAdjApprChangedEntryRows(billView, billModel);
        DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, null);
    }

    /**
     * 验证调薪调岗必录项数据
     *
     * @return 有必录项未填写时返回true
     */
    public static boolean validateAdjApprBillMustInput(final IFormView billView, final FormOperate source) {
        // Returns true after showing a message whenever a required header field is empty, and
        // false when all are filled, with nothing shown.
        IDataModel billModel = billView.getModel();
        List<LocaleString> checkRequiredList = checkRequired(billModel);
        // 验证是否有必录项未填写
        if (CollectionUtils.isNotEmpty(checkRequiredList)) {
            String content = null;
            // The five row-level operations and all other operations load the same text under
            // different resource ids, so the two can be translated separately.
            if ("donothing_addperson".equals(source.getOperateKey())
                || "donothing_import".equals(source.getOperateKey())
                || "donothing_export".equals(source.getOperateKey())
                || "donothing_deleteentryrow".equals(source.getOperateKey())
                || "donothing_copyentryrow".equals(source.getOperateKey())) {
                // 添加人员、导入EXCEL、导出EXCEL、删除人员、复制人员时的提示
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。",
                    "DecAdjApprFormUtils_6", "swc-hcdm-formplugin", new Object[0]);

            } else {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。",
                    "DecAdjApprFormUtils_8", "swc-hcdm-formplugin", new Object[0]);

            }
            // A single missing field is shown as a tip notification; several are listed one per
            // line in an operation result form.
            if (checkRequiredList.size() == 1) {
                LocaleString localeString = checkRequiredList.get(0);
                String errorMsg = String.format(Locale.ROOT, content, localeString.getLocaleValue());
                billView.showTipNotification(errorMsg);
            } else {
                List<String> errorMsgList = new ArrayList<>(checkRequiredList.size());
                for (LocaleString checkRequired : checkRequiredList) {
                    errorMsgList.add(String.format(Locale.ROOT, content, checkRequired.getLocaleValue()));
                }

                LocaleString operateName = source.getOperateName();
                // For adding persons the operation name is rebuilt from the display name of the
                // bill's attribution type, so the title names that type.
                if ("donothing_addperson".equals(source.getOperateKey())) {
                    String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
                    operateName = new LocaleString(String.format(Locale.ROOT,
                        ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
                            "swc-hcdm-formplugin", new Object[0]),
                        AdjAttributionType.getByCode(attributionType).getDisplayName()));
                }

                String title = null;
                if ("donothing_addperson".equals(source.getOperateKey())
                    || "donothing_import".equals(source.getOperateKey())
                    || "donothing_export".equals(source.getOperateKey())
                    || "donothing_deleteentryrow".equals(source.getOperateKey())
                    || "donothing_copyentryrow".equals(source.getOperateKey())) {
                    // The row-level operations get a title with only the operation name; any other
                    // operation also includes the bill number.
                    title = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s失败", "DecAdjApprFormUtils_7", "swc-hcdm-formplugin",
                            new Object[0]),
                        operateName.getLocaleValue());
                } else {
                    // 获取页面单据编号
                    String billNo = billView.getModel().getDataEntity().getString("billno");
                    title = String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”%2$s失败", "AdjApproveBillEdit_0", "swc-hcdm-formplugin",
                            new Object[0]),
                        billNo, operateName.getLocaleValue());
                }

                FormShowParameter parameters =
                    SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title,
                        errorMsgList);
                billView.showForm(parameters);
            }
            return true;

        }
        return false;
    }

    /**
     * 必录项检查
     *
     * @return 未填写的必录项名称
     */
    private static List<LocaleString> checkRequired(final IDataModel billModel) {
        // 判断归属类型
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Returns the display names of required header fields whose value reads as empty, in the
        // order collectMustInputFieldList gives them.
        Map<String, IDataEntityProperty> propertyMap = billModel.getDataEntityType().getFields();
        // 获取所有必录项
        List<String> mustInputFieldList = DecAdjApprGridHelper.collectMustInputFieldList(propertyMap);

        List<LocaleString> checkRequiredList = new ArrayList<LocaleString>();

        for (String mustInputField : mustInputFieldList) {
            IDataEntityProperty property = propertyMap.get(mustInputField);
            LocaleString displayName = property.getDisplayName();
            String mustInputValue = billModel.getDataEntity().getString(mustInputField);

            // 名称必录项特殊校验
            if ("billname".equals(mustInputField)) {
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                // 调薪调岗归属比较方式必录项特殊校验
            } else if ("caltype".equals(mustInputField)) {
                // caltype counts as missing only on ADJATTRTYPE bills; for any other attribution
                // type an empty caltype is never reported.
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
                    && StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
            } else {
                // Every other required field, like billname, is missing when its string value is
                // null or empty.
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
            }
        }
        return checkRequiredList;
    }

    /**
     * 根据测算结果中是否匹配标准，清空薪级职级及相关字段
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Each row's match result is looked up through getSalaryStdMatchResult from the nested
        // map; the two checks below are independent and both may clear fields.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
            // 判断是否有匹配到
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            }
            // 薪酬标准结果集中薪级为空或为0时，清空百分位相关字段
            if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId()) {
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            }
        }
    }

    /**
     * 通用的所有场景下的调薪调岗的计算逻辑，增加场景编码和变动类型编码作为调用区分
     */
    public static void calcAdjAmountWithChangeData(String sceneType, String changeType, int[] rowIndexes, IDataModel model,
        Map<Integer, Map<String, Object>> excelChangeData, String operateType) {

        DynamicObject billEntity = model.getDataEntity();
        // One exchange-rate manager is shared by every row of this call and passed to each
        // calculation.
        BillExRateManager rateManager = new BillExRateManager();

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Missing rows are skipped rather than failing the whole batch.
            if (null == billEntryRow) {
                continue;
            }
            // When no calculation is needed, Excel values for the row are applied first and the
            // four amount fields are cleared afterwards, so the clearing wins for those fields.
            if (!isNeedCalculate(billEntity, billEntryRow, rateManager)) {
                // 不需计算，字段值清空
                if (MapUtils.isNotEmpty(excelChangeData)) {
                    coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
                }
                clearAmountRelateFields(rowIndex, model);
                continue;
            }
            // 判断计算场景，对应不同的计算逻辑
            if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_ADD.getCode())) {
                // EXCEl导入新增场景
                excelImportAddCacl(rowIndex, billEntryRow, model, billEntity, rateManager);
                continue;
            }

           if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_UPDATE.getCode())) {
                // Excel导入覆盖场景
                excelImportChangeCacl(rowIndex, billEntryRow, model, billEntity, rateManager, excelChangeData);
                continue;
            }

            // Only the page scene uses changeType and operateType; the Excel scenes take the Excel
            // change data instead.
            if (sceneType.equals(CalcSceneType.PAGE_CALC.getCode())) {
                // 页面场景，根据changeType判断变动类型
                pageChangeCacl(rowIndex, changeType, model, billEntity, rateManager, billEntryRow,
                    CalcSceneType.PAGE_CALC, operateType);
            }
        }
    }

    /**
     * Clears the suggested minimum, suggested maximum, actual amount and amount of one row through
     * modelSetValueIfExist.
     */
    private static void clearAmountRelateFields(int rowIndex, IDataModel model) {
        modelSetValueIfExist(model, "dy_suggestminamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_suggestmaxamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_actualamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_amount", null, rowIndex);
    }

}
