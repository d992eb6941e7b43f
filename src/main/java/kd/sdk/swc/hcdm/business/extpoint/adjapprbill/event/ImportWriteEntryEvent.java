/*
 * Passes the person objects of an import to the extension before they are saved. It also carries
 * their entity type, the salary-standard match results, custom parameters and whether the import
 * updates existing persons. The list is shared by reference, so the extension edits the objects in
 * place.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;

/**
 * 导入明细保存前的事件（定调薪人员），扩展可直接修改人员对象
 */
public class ImportWriteEntryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String adjAttributionType;

    /**
     * Transient, like every object field here, so it is null after deserialization; only
     * adjAttributionType and rowUpdate survive.
     */
    private transient MainEntityType apprPersonEntityType;

    private transient List<DynamicObject> dataList;

    /**
     * Outer Long key, then inner Long key, to a SalaryStdMatchResultNew. A leaf that did not match
     * gives the reason in getStdTableNotFoundType.
     */
    private transient Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult;

    /**
     * String-keyed custom parameters, shared by reference with the caller.
     */
    private transient Map<String, Object> customParam;

    /**
     * 是否为更新已有的人员
     */
    private boolean rowUpdate;

    public ImportWriteEntryEvent(Object source) {
        super(source);
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setApprPersonEntityType(MainEntityType apprPersonEntityType) {
        this.apprPersonEntityType = apprPersonEntityType;
    }

    public MainEntityType getApprPersonEntityType() {
        return apprPersonEntityType;
    }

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

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setRowUpdate(boolean rowUpdate) {
        this.rowUpdate = rowUpdate;
    }

    /**
     * True when the rows update persons that already exist. The primitive field is false until
     * setRowUpdate(true) is called.
     */
    public boolean isRowUpdate() {
        return rowUpdate;
    }
}
