package kd.swc.hcdm.business.adjapprbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 定调薪申请单明细的导入与读取
 * Reading the detail rows of an adjustment bill.
 */
public final class AdjBillEntryImpHelper {

    private AdjBillEntryImpHelper() {
    }

    /**
     * @param view 单据页面
     * @return 单据当前的明细行（含页面上未保存的修改）
     */
    public static DynamicObject[] getDynamicEntryData(IFormView view) {
        return view.getModel().getEntryEntity(DecAdjApprCreateGridHelper.ENTRY_KEY).toArray(new DynamicObject[0]);
    }
}
