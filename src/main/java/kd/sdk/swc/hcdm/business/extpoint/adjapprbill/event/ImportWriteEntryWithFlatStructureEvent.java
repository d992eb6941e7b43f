/*
 * Passes the flat detail rows of an import, with the attribution type and the salary-standard
 * match results, to the extension before the rows become person objects. The extension edits the
 * rows in place.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;

/**
 * 导入明细保存前的事件（平铺结构的明细行），扩展可直接修改明细行
 */
public class ImportWriteEntryWithFlatStructureEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String adjAttributionType;

    /**
     * Transient, so it is null on a deserialized event.
     */
    private transient List<DynamicObject> dataList;

    /**
     * Same nested Long-to-Long shape as in ImportWriteEntryEvent; a leaf that did not match gives
     * its reason in getStdTableNotFoundType.
     */
    private transient Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult;

    public ImportWriteEntryWithFlatStructureEvent(Object source) {
        super(source);
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    /**
     * Keeps the caller's list reference, so changes made through getDataList reach the caller.
     */
    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult) {
        this.matchResult = matchResult;
    }

    public Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResult() {
        return matchResult;
    }
}
