package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;

/**
 * 定调薪申请单扩展点
 */
public interface IDecAdjApprExtPlugin {

    /**
     * 添加人员后，人员对象保存前
     *
     * @param event 人员对象
     */
    void onAfterF7PersonSelect(AfterF7PersonSelectEvent event);

    /**
     * 添加人员后，明细行转为人员对象前
     *
     * @param event 明细行
     */
    void onAfterF7PersonSelectWithFlatStructure(AfterF7PersonSelectWithFlatStructureEvent event);

    /**
     * 禁用明细字段的联动计算
     *
     * @param event 填入需禁用联动的列
     */
    void disablePropertyChange(DecAdjPropertyChangeEvent event);
}
