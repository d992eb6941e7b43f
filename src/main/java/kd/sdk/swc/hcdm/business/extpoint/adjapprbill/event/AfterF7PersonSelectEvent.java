/*
 * Carries the person objects built after people are picked in the F7 selector, together with the
 * adjustment attribution type, to the extension hook before those objects are saved. The caller
 * fills it through the setters.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 添加人员后的人员对象事件
 */
public class AfterF7PersonSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so this list is not serialized and a deserialized event holds null here.
     */
    private transient List<DynamicObject> adjPersonDyObjList;

    /**
     * Code string; AdjAttributionType.getByCode maps it to a type, or to null for an unknown code.
     */
    private String adjAttributionType;

    public AfterF7PersonSelectEvent(Object source) {
        super(source);
    }

    public List<DynamicObject> getAdjPersonDyObjList() {
        return adjPersonDyObjList;
    }

    public void setAdjPersonDyObjList(List<DynamicObject> adjPersonDyObjList) {
        this.adjPersonDyObjList = adjPersonDyObjList;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }
}
