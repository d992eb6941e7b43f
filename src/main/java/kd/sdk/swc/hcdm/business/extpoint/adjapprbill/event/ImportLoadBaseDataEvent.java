/*
 * Lets an extension act before base data is loaded for an import. It receives the attribution
 * type, column indexes, raw rows, custom parameters and the base-data map, all stored by
 * reference. The extension can put its own base data into that map and add column keys to the
 * ignore set.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入明细加载基础资料前的事件：扩展可向基础资料中放入数据，并给出不参与基础资料加载和校验的列
 */
public class ImportLoadBaseDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String adjAttributionType;

    /**
     * Column key to Integer, the same key type the dataRow maps use for their cells.
     */
    private transient Map<String, Integer> colIdMap;

    /**
     * String-keyed custom parameters, shared by reference with the caller.
     */
    private transient Map<String, Object> customParam;

    /**
     * Outer string key to inner string key to a list of DynamicObject; entries the extension adds
     * reach the caller, because the getter returns the stored map.
     */
    private transient Map<String, Map<String, List<DynamicObject>>> baseDataMap;

    /**
     * One map per imported row, from Integer to the cell text.
     */
    private transient List<Map<Integer, String>> dataRow;

    /**
     * 不参与校验的列标识，扩展放入
     */
    private transient Set<String> ignoreColumn = new HashSet<>(4);

    public ImportLoadBaseDataEvent(Object source) {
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

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    public Map<String, Map<String, List<DynamicObject>>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setDataRow(List<Map<Integer, String>> dataRow) {
        this.dataRow = dataRow;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    /**
     * Returns the live set initialized in its field. The field is transient and deserialization
     * does not rerun that initializer, so a deserialized event returns null here.
     */
    public Set<String> getIgnoreColumn() {
        return ignoreColumn;
    }
}
