package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;

/**
 * 定调薪申请单扩展点的默认实现：不改变人员和明细，也不禁用任何联动
 */
public class DefaultDecAdjApprSupportPlugin implements IDecAdjApprExtPlugin {

    @Override
    public void onAfterF7PersonSelect(AfterF7PersonSelectEvent event) {
        // 默认不处理
    }

    @Override
    public void onAfterF7PersonSelectWithFlatStructure(AfterF7PersonSelectWithFlatStructureEvent event) {
        // 默认不处理
    }

    @Override
    public void disablePropertyChange(DecAdjPropertyChangeEvent event) {
        // 默认不禁用联动
    }
}
