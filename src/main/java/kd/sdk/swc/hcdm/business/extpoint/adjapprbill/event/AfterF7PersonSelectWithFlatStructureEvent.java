/*
 * Passes the flat detail rows made after people are picked in the F7 selector, with the
 * attribution type, to the extension before the rows become person objects. The extension edits
 * the rows in place.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 添加人员后的明细行（平铺结构）事件，扩展可直接修改明细行
 */
public class AfterF7PersonSelectWithFlatStructureEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so this list is not serialized and is null on a deserialized event.
     */
    private transient List<DynamicObject> dataList;

    private String adjAttributionType;

    public AfterF7PersonSelectWithFlatStructureEvent(Object source) {
        super(source);
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    /**
     * Stores the caller's list reference itself, so row edits made through getDataList are seen by
     * the caller.
     */
    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }
}
