package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportLoadBaseDataEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryWithFlatStructureEvent;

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

    /**
     * 导入明细：加载基础资料前，可放入基础资料、给出不校验的列
     *
     * @param event 导入的行和基础资料
     */
    void onImportLoadBaseData(ImportLoadBaseDataEvent event);

    /**
     * 导入明细：内置校验之后的扩展校验
     *
     * @param event 导入的行，放入各行的错误信息
     */
    void onImportValidate(ImportValidateEvent event);

    /**
     * 导入明细：明细行转为人员对象前
     *
     * @param event 明细行
     */
    void onImportWriteEntryWithFlatStructure(ImportWriteEntryWithFlatStructureEvent event);

    /**
     * 导入明细：人员对象保存前
     *
     * @param event 人员对象
     */
    void onImportWriteEntry(ImportWriteEntryEvent event);
}
