/*
 * Validates rows read from an imported spreadsheet of salary adjustment bill entries and records
 * each problem through the ProgressHandler under the row's original spreadsheet row number.
 * mustInputFieldValidate checks every cell against the entity property it maps to, and
 * comboIsExist also applies the cross-field rules of the calculation type and clears columns in
 * the row map. importAdjfileValidate then resolves each row's employee and adjustment file, skips
 * rows that already hold an error in the handler's log cache, and writes the resolved file number
 * back into the row and into the shared base data map before certValidate runs over that map. Both
 * methods change the row maps in place, so later steps see the cleaned values.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.converter.DecimalConverter;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 定调薪申请单导入工具类
 * 
 */
public class AdjBillEntryBizHelper {
    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

    /**
     * Cell keys the per-cell validation skips; the test is a substring check, so dy_grade and
     * dy_rank match, and so would any key that is a fragment of this text.
     */
    private static String gradeAndRank = "dy_grade,dy_rank";
    /**
     * 处理单元格内值的校验
     *
     * @param colIdMap 文件列编码
     * @param colKeyIndexMap 列Key映射关系
     * @param dataRow 读取到的导入数据
     * @param baseDataMap 外键维度
     * @param handler
     */
    private static void mustInputFieldValidate(String mustCol, Map<Integer, String> colIdMap,
                                               Map<String, Integer> colKeyIndexMap,
                                               List<Map<Integer, String>> dataRow,
                                               Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                               ProgressHandler handler, DataEntityPropertyCollection propertyCollection,
                                               Map<Integer, String> colIdToNameMap) {
        // The messages are loaded once per call and reused for every row; empNumber,
        // dateFormatMsg, maxLenthMsg and dateRangeMsg are templates filled through String.format
        // with Locale.ROOT.
        String mustInputMsg = ResManager.loadKDString("必填项：", "AdjBillEntryBizHelper_10", "swc-hcdm-formplugin",
                new Object[0]);
        String empNumber = ResManager.loadKDString("工号%s：", "AdjBillEntryBizHelper_300", "swc-hcdm-formplugin",
                new Object[0]);
        String emptyMsg = ResManager.loadKDString("未填写", "AdjBillEntryBizHelper_11", "swc-hcdm-formplugin",
                new Object[0]);
        String notExistOrErrorMsg = ResManager.loadKDString("不存在或者不符合字段筛选条件,请调整。",
                "AdjBillEntryBizHelper_13", "swc-hcdm-formplugin", new Object[0]);
        String dateFormatMsg = ResManager.loadKDString("%s格式填写有误，请填写正确的格式。", "AdjBillEntryBizHelper_59",
                "swc-hcdm-formplugin", new Object[0]);
        String notNumberMsg = ResManager.loadKDString("出现非数值型数据，请调整。", "AdjBillEntryBizHelper_14", "swc-hcdm-formplugin",
                new Object[0]);
        String maxLenthMsg = ResManager.loadKDString("字段“%1$s”输入长度超出限定范围[0,%2$s]。",
                "AdjBillEntryBizHelper_15", "swc-hcdm-formplugin", new Object[0]);
        String dateRangeMsg = ResManager.loadKDString(
            "“%1$s”导入失败，解析后的日期（%2$s）不在可选日期范围（%3$s ~ %4$s）之内。", "AdjBillEntryBizHelper_73",
            "swc-hcdm-formplugin", new Object[0]);
        // Per-row collectors of column display names: blank required cells, unknown base data or
        // combo values, non-numeric decimals, and decimals the converter rejects. They are cleared
        // at the start of each row and emitted as one joined message per kind once all columns are
        // checked.
        ArrayList<String> mustInputFieldSet = Lists.newArrayList();
        ArrayList<String> valueExistFieldSet = Lists.newArrayList();
        ArrayList<String> illegalFieldSet = Lists.newArrayList();
        ArrayList<String> valueLength = Lists.newArrayList();
        // Unboxing this index throws if colKeyIndexMap has no employee number key, so the imported
        // layout must contain that column.
        int employeeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number"));
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // Every error for this row is filed under the original spreadsheet row number rather
            // than the list index, so messages point at the line the user sees.
            Integer rowNumber = getOriExelRowNumber(row);
            String empnum = row.get(employeeIndex);
            mustInputFieldSet.clear();
            valueExistFieldSet.clear();
            illegalFieldSet.clear();
            valueLength.clear();
            for (Map.Entry<Integer, String> col : colIdMap.entrySet()) {
                String celKey = col.getValue();
                String cellVal = row.get(col.getKey());
                // Column display name with the required-field asterisk removed; all messages for
                // this cell use it.
                String fileName = AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(col.getKey()));
                // 跳过职级、职等
                if (gradeAndRank.contains(celKey)){
                    continue;
                }
                // mustCol is also matched by substring, and a blank required cell ends all further
                // checks for that column.
                if (mustCol.contains(celKey) && StringUtils.isBlank(cellVal)) {
                    mustInputFieldSet.add(fileName);
                    continue;
                }
                DynamicProperty property = (DynamicProperty) propertyCollection.get(celKey);
                // Blank optional cells and columns with no matching property are accepted without
                // further checks.
                if (StringUtils.isBlank(cellVal) || property == null) {
                    continue;
                }
                // Base data values are looked up by their raw cell text inside the map for this
                // column key; a missing column map and a missing text both count as not existing.
                if ((property instanceof BasedataProp || property instanceof MulBasedataProp)
                        && (baseDataMap.get(celKey) == null || baseDataMap.get(celKey).get(cellVal) == null)) {
                    valueExistFieldSet.add(fileName);
                    continue;
                }
                // 判断数字字段是否超出长度
                if (property instanceof DecimalProp) {
                    // The converter is built from the property's own data scope, precision and
                    // scale. checkType rejects non-numeric text first, and only values that pass
                    // it go on to checkVal, whose error list is appended to the field name.
                    DecimalProp decimalProp = (DecimalProp)property;
                    String dataScope = decimalProp.getDataScope();
                    int precision = decimalProp.getPrecision();
                    int scale = decimalProp.getScale();
                    DecimalConverter converter = new DecimalConverter( dataScope, precision, scale);
                    if (StringUtils.isNotEmpty(cellVal) && !converter.checkType(cellVal).isSuccess()) {
                        illegalFieldSet.add(fileName);
                    } else if (StringUtils.isNotEmpty(cellVal) && !converter.checkVal(cellVal).isSuccess()) {
                        valueLength.add(fileName + converter.checkVal(cellVal).getErrorList());
                    }
                }
                if (property instanceof DateProp) {
                    try {
                        DateProp dateProp = (DateProp)property;
                        // Parsing uses the property's own DateFormat, so the accepted text layout
                        // follows the field definition; a parse failure lands in the catch and is
                        // reported as a format error prefixed with the employee number.
                        DateFormat dateFormat = dateProp.getDateFormat();
                        // 校验1900-01-01~2999-12-31
                        Date curDate = dateFormat.parse(cellVal);
                        if (!SWCDateTimeUtils.isCover(curDate, dateFormat.parse("1900-01-01"),
                            dateFormat.parse("2999-12-31"))) {
                            // The range message shows the parsed date again as yyyy-MM-dd with the
                            // years 1900 and 2999 as bounds, so the user sees how the cell text
                            // was read.
                            handler.putRowError(rowNumber,
                                String.format(Locale.ROOT, dateRangeMsg, fileName, SWCDateTimeUtils.format(curDate,
                                    "yyyy-MM-dd"), "1900", "2999"));
                        }
                    } catch (Exception ex) {
                        logger.error("AdjBillEntryBizHelper.mustInputFieldValidate cellVal is{},Exception:{}", cellVal,
                            ex.getMessage());
                        handler.putRowError(rowNumber,
                            String.format(Locale.ROOT, empNumber, empnum) + String.format(Locale.ROOT, dateFormatMsg, fileName));
                    }
                }
                // The combo check may add entries to both the required and the not-existing lists
                // of this row and may clear other cells of the row.
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
                    // 存在性
                    comboIsExist(celKey, cellVal, fileName, row, colKeyIndexMap, comboItems, mustInputFieldSet,
                        valueExistFieldSet,colIdToNameMap);
                }
                // 字段长度
                if (property instanceof TextProp && StringUtils.isNotBlank(cellVal)) {
                    // Length is counted in Java chars and a value of exactly maxLenth passes; with
                    // a limit of 50, a 51-character text gets an error showing the range [0,50].
                    int maxLenth = ((TextProp)property).getMaxLenth();
                    if (cellVal.length() > maxLenth) {
                        handler.putRowError(rowNumber,
                            String.format(Locale.ROOT, maxLenthMsg, fileName, maxLenth));
                    }
                }
            }
            // Errors of one kind are joined with 、 into one row message; two blank required
            // columns A and B give 必填项：A、B未填写.
            if (!mustInputFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    mustInputMsg + mustInputFieldSet.stream().collect(Collectors.joining("、")) + emptyMsg);
            }
            if (!valueExistFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    valueExistFieldSet.stream().collect(Collectors.joining("、")) + notExistOrErrorMsg);
            }
            if (!illegalFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    illegalFieldSet.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
            // Range failures from checkVal carry the converter's error list after each field name
            // in the joined message.
            if (!valueLength.isEmpty()) {
                handler.putRowError(rowNumber,
                    valueLength.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
        }
    }

    private static void comboIsExist(String celKey, String cellVal, String fileName, Map<Integer, String> row,
        Map<String, Integer> colKeyIndexMap, List<ValueMapItem> comboItems, ArrayList<String> mustInputFieldSet,
        ArrayList<String> valueExistFieldSet, Map<Integer, String> colIdToNameMap) {
        // Maps each item's localized display name to its stored value, so the cell must hold the
        // display name; when two items share a name the later item's value wins.
        Map<String, String> nameToValue = comboItems.stream()
            .collect(Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue, (o1, o2) -> o2));
        // 存在性
        if (StringUtils.isBlank(nameToValue.get(cellVal))) {
            valueExistFieldSet.add(fileName);
        } else if (celKey.equals("dy_calctype")) {
            String value = nameToValue.get(cellVal);
            if (StringUtils.isNotBlank(value) && value.equals("1")) {
                String excActualrange = row.get(colKeyIndexMap.get("dy_actualrange"));
                // A blank actual range adds that column's display name to the row's required-field
                // list, so it is reported together with the other blank required cells.
                if (StringUtils.isBlank(excActualrange)) {
                    int actualrangeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualrange"));
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualrangeIndex)));
                }
                // Clearing these cells in the shared row map means every later step reads no
                // amounts for this row, even if the user filled them in.
                row.put(colKeyIndexMap.get("dy_suggestminamount"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxamount"), null);
                row.put(colKeyIndexMap.get("dy_actualamount"), null);
            }
            if (StringUtils.isNotBlank(value) && value.equals("2")) {
                String excActualamount = row.get(colKeyIndexMap.get("dy_actualamount"));
                // Same rule as above for value 2: a blank actual amount is reported as a missing
                // required field.
                if (StringUtils.isBlank(excActualamount)) {
                    int actualamountIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualamount"));
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualamountIndex)));
                }
                row.put(colKeyIndexMap.get("dy_suggestminrange"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxrange"), null);
                row.put(colKeyIndexMap.get("dy_actualrange"), null);
            }
        }
    }

    /**
     * 档案编号校验
     * 
     * @param salaryadjrsnType
     * @param colKeyIndexMap
     * @param dataRow
     * @param baseDataMap
     */
    public static void importAdjfileValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap,
        List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
        ProgressHandler handler, Long orgId, String orgName, QFilter[] adjFilePermFilter) {
        // Resolves rows in bulk: one query for all employee numbers, one for all their adjustment
        // files, then grouping by employee number so the row loop does only map lookups.
        String keyNumber = DecAdjApprCreateGridHelper.buildKey("number");
        int employeeIndex = colKeyIndexMap.get(keyNumber);
        // 定调薪档案
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        // 档案编号 外键
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        // 人员工号
        Set<String> employeeNumbers = new HashSet<>();
        // Empty employee numbers are left out of the query; those rows later find no employee and
        // get the not-exist error.
        dataRow.stream().filter(data -> StringUtils.isNotEmpty(data.get(employeeIndex)))
                .forEach(obj -> employeeNumbers.add(obj.get(employeeIndex)));
        // 员工列表
        long startTime = System.currentTimeMillis();
        DynamicObject[] employeeDyns = AdjBillEntryImpHelper.getEmployeeByEmpnumber(employeeNumbers);
        logger.info("AdjBillEntryImpHelper.getEmployeeByEmpnumber use time:{}", System.currentTimeMillis() - startTime);
        // Grouping keeps all employee records sharing one number together; only the first record's
        // person name is used for messages.
        Map<String, List<DynamicObject>> employeeMap = Arrays.stream(employeeDyns)
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        Set<Long> employeeIds = Arrays.stream(employeeDyns).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 员工定调薪档案
        startTime = System.currentTimeMillis();
        DynamicObject[] adjFileLists = AdjBillEntryImpHelper.getAdjFileList(orgId, employeeIds, null);
        // Files are grouped by the employee number reached through the file's employee reference,
        // matching the key used for employeeMap.
        Map<String, List<DynamicObject>> selectAdjFileMap = Arrays.stream(adjFileLists).collect(Collectors.groupingBy(
            adjFile -> adjFile.getString("employee.empnumber")));
        logger.info("AdjBillEntryImpHelper.getAdjFileList use time:{}", System.currentTimeMillis() - startTime);
        ResManager.loadKDString("操作失败：没有姓名%1$s（工号%2$s）的操作权限。", "AdjBillEntryBizHelper_20",
            "swc-hcdm-formplugin", new Object[0]);
        String employeeNotExistMsg = ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。",
                "AdjBillEntryBizHelper_21", "swc-hcdm-formplugin", new Object[0]);
        String empNumNotIdentMsg = ResManager.loadKDString("工号%1$s：%2$s的定调薪档案编号填写不正确，请确认并调整。",
                "AdjBillEntryBizHelper_22", "swc-hcdm-formplugin", new Object[0]);
        String fileStatusErrorMsg = ResManager.loadKDString(
                "工号%1$s：定调薪档案状态为%2$s，只有定调薪档案状态为已审核才能进行操作。", "AdjBillEntryBizHelper_23",
                "swc-hcdm-formplugin", new Object[0]);
        String fixMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需定薪，请填写档案编号。",
                "AdjBillEntryBizHelper_24", "swc-hcdm-formplugin", new Object[0]);
        String adjMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需调薪，请填写档案编号。",
                "AdjBillEntryBizHelper_49", "swc-hcdm-formplugin", new Object[0]);
        String orgNoEqualErrorMsg = ResManager.loadKDString(
            "工号%1$s：该人员薪酬管理组织不属于%2$s薪酬管理组织，请确认并调整。",
            "AdjBillEntryBizHelper_61", "swc-hcdm-formplugin", new Object[0]);
        // 1.该人员的定调薪档案存在
        // 2.该人员定薪一份则无需填写定调薪档案编号，存在多份则需要填写
        startTime = System.currentTimeMillis();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            // 校验错误跳过后续校验
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String employeeNumber = row.get(employeeIndex);
            // 优先使用行内的档案编号
            String adjFileNumber = row.get(adjFileIndex);
            logger.info("import adjFileNumber is: {},employeeNumber is: {}", adjFileNumber, employeeNumber);
            List<DynamicObject> employeeInfo = employeeMap.get(employeeNumber);
            List<DynamicObject> adjFileInfo = selectAdjFileMap.get(employeeNumber);
            // The same not-exist message covers both an unknown employee number and an employee
            // for whom getAdjFileList returned no file.
            if (CollectionUtils.isEmpty(employeeInfo) || CollectionUtils.isEmpty(adjFileInfo)) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, employeeNotExistMsg, employeeNumber));
                continue;
            }
            String personName = employeeInfo.get(0).getString("person.name");
            // 可用的档案编号：最新版本的C状态档案或D状态档案
            Set<String> adjFileNumberList = adjFileInfo.stream().filter(
                obj -> (obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")) || obj
                    .getString("status").equals("D")).map(obj -> obj.getString("number"))
                .collect(Collectors.toSet());
            logger.info("import employee has adjFileAuthorInfo is: {}", JSON.toJSONString(adjFileNumberList));
            // 用于判断是否存在状态为C或D的最新版本档案
            DynamicObject curObj = adjFileInfo.stream().filter(
                    obj -> obj.getBoolean("iscurrentversion") && (obj.getString("status").equals("C")
                            || obj.getString("status").equals("D")))
                .findFirst().orElse(null);
            if (curObj == null) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber,
                    AdjFileStatusEnum.getDisplayNameByCode(adjFileInfo.get(0).getString("status"))));
                continue;
            }
            // 档案编号已填写时先校验excel的档案编号状态
            if (StringUtils.isNotEmpty(adjFileNumber)) {
                // A typed number is first checked against the adjustment file base data loaded for
                // the import, then its own status must be C or D.
                if (CollectionUtils.isEmpty(baseAdjFileMap.get(adjFileNumber))) {
                    handler.putRowError(rowNumber,
                            ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryImpTask_5",
                            "swc-hcdm-formplugin", new Object[0]));
                    continue;
                } else {
                    String status = baseAdjFileMap.get(adjFileNumber).get(0).getString("status");
                    if (!status.equals("C") && !status.equals("D")) {
                        handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber,
                                AdjFileStatusEnum.getDisplayNameByCode(status)));
                        continue;
                    }
                }
            }

            // With exactly one candidate the number may be left blank: it is taken from curObj,
            // written into the row and put into the shared base data map, so the organization
            // check below and certValidate find it. For one file F1 and an empty cell, the row
            // ends up holding F1.
            if (adjFileNumberList.size() == 1) { // 单份定调薪档案
                if (StringUtils.isNotEmpty(adjFileNumber) && (!adjFileNumberList.contains(adjFileNumber))) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                }
                // 单份不用填写定调薪档案的构建
                String number = curObj.getString("number");
                row.put(adjFileIndex, number);
                // 更新使用
                baseAdjFileMap.put(number, Collections.singletonList(curObj));
            } else {
                // 多份定调薪档案
                if (StringUtils.isEmpty(adjFileNumber)) {
                    String msg = String.format(Locale.ROOT, fixMultiFileErrorMsg, employeeNumber, personName);
                    if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                        msg = String.format(Locale.ROOT, adjMultiFileErrorMsg, employeeNumber, personName);
                    }
                    handler.putRowError(rowNumber, msg);
                    continue;
                }
                // A typed number must be one of this employee's candidate numbers, which stops a
                // row from pointing at another person's file.
                if (StringUtils.isNotEmpty(adjFileNumber) && (!adjFileNumberList.contains(adjFileNumber))) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                }
            }
            //档案组织校验
            String confirmFileNum = row.get(adjFileIndex);
            if(CollectionUtils.isNotEmpty(baseAdjFileMap.get(confirmFileNum))){
                // 档案所属的组织
                Long comOrgId = baseAdjFileMap.get(confirmFileNum).get(0).getLong("org.id");
                if(comOrgId !=null && !comOrgId.equals(orgId)){
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, orgNoEqualErrorMsg, employeeNumber, orgName));
                }
            }
        }
        logger.info("importAdjfileValidate for use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // certValidate runs once after the loop over all rows and only when the adjustment file
        // base data map has entries, including those added for single-file rows.
        if (MapUtils.isNotEmpty(baseAdjFileMap)) {
            certValidate(dataRow, handler, baseAdjFileMap, adjFileIndex);
        }
        logger.info("certValidate use time:{}", System.currentTimeMillis() - startTime);
    }

}
