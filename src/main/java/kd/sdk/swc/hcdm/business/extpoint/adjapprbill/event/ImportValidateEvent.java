/*
 * Gives an extension, after the built-in import checks, what it needs to validate rows. It
 * receives the attribution type, column indexes, raw rows, loaded base data, a grade/rank map,
 * custom parameters and file-version match results, all by reference. The extension reports
 * problems by adding to the map returned by getErrorMsg, keyed by Excel row, with a list of
 * messages for each row.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;

/**
 * 导入明细的扩展校验事件：扩展按 Excel 行放入错误信息
 */
public class ImportValidateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String adjAttributionType;

    /**
     * Column key to Integer, matching the Integer keys of each row map in dataRows.
     */
    private transient Map<String, Integer> colIdMap;

    private transient List<Map<Integer, String>> dataRows;

    private transient Map<String, Map<String, List<DynamicObject>>> baseDataMap;

    /**
     * Keyed by Integer; each value is a string-keyed map of objects.
     */
    private transient Map<Integer, Map<String, Object>> gradeRankMap;

    private transient Map<String, Object> customParam;

    /**
     * String key to AdjfileMatchResult. A result without a file version gives the reason in
     * getAdjfileNotFoundErrorEnum.
     */
    private transient Map<String, AdjfileMatchResult> matchResult;

    /**
     * Excel 行到错误信息，扩展放入
     */
    private transient Map<Integer, List<String>> errorMsg = new HashMap<>(4);

    public ImportValidateEvent(Object source) {
        super(source);
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setColIdMap(Map<String, Integer> colIdMap) {
        this.colIdMap = colIdMap;
    }

    public Map<String, Integer> getColIdMap() {
        return colIdMap;
    }

    /**
     * Stores the list reference, not a copy.
     */
    public void setDataRows(List<Map<Integer, String>> dataRows) {
        this.dataRows = dataRows;
    }

    public List<Map<Integer, String>> getDataRows() {
        return dataRows;
    }

    public void setBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    public Map<String, Map<String, List<DynamicObject>>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setGradeRankMap(Map<Integer, Map<String, Object>> gradeRankMap) {
        this.gradeRankMap = gradeRankMap;
    }

    public Map<Integer, Map<String, Object>> getGradeRankMap() {
        return gradeRankMap;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setMatchResult(Map<String, AdjfileMatchResult> matchResult) {
        this.matchResult = matchResult;
    }

    public Map<String, AdjfileMatchResult> getMatchResult() {
        return matchResult;
    }

    /**
     * Returns the live map created with capacity 4. If a row already has an entry, append to its
     * list, because put would replace the earlier messages. The field is transient, so this
     * returns null on a deserialized event.
     */
    public Map<Integer, List<String>> getErrorMsg() {
        return errorMsg;
    }
}
