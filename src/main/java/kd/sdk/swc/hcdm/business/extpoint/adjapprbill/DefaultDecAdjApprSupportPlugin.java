/*
 * No-op implementation of IDecAdjApprExtPlugin. Each of its seven hooks returns without touching
 * its event, so the person objects, flat detail rows, import rows, base data, error map and column
 * sets the caller passed in stay exactly as given. Subclass it and override only the hooks you
 * need.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportLoadBaseDataEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryWithFlatStructureEvent;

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

    /**
     * Adds no keys to the event's disable set, which the event creates empty, so this plugin
     * switches off no column's linked calculation.
     */
    @Override
    public void disablePropertyChange(DecAdjPropertyChangeEvent event) {
        // 默认不禁用联动
    }

    @Override
    public void onImportLoadBaseData(ImportLoadBaseDataEvent event) {
        // 默认不处理
    }

    /**
     * Leaves the event's error map as created, empty, so this plugin reports no row errors.
     */
    @Override
    public void onImportValidate(ImportValidateEvent event) {
        // 默认不处理
    }

    @Override
    public void onImportWriteEntryWithFlatStructure(ImportWriteEntryWithFlatStructureEvent event) {
        // 默认不处理
    }

    @Override
    public void onImportWriteEntry(ImportWriteEntryEvent event) {
        // 默认不处理
    }
}
