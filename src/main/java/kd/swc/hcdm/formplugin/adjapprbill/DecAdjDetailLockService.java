/*
 * Applies the detail's field-locking rules to given rows by calling two form utilities.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import kd.bos.form.IFormView;
import kd.swc.hcdm.formplugin.AbstractFieldLockService;

/**
 * 定调薪明细字段锁定：薪等薪档按薪酬标准和是否使用薪档锁定，频度在有薪酬标准时锁定
 */
public class DecAdjDetailLockService extends AbstractFieldLockService {

    public DecAdjDetailLockService(IFormView view) {
        super(view);
    }

    @Override
    protected void doBizLock(int[] rowIdx) {
        // An empty row set locks nothing. Grade/rank locking runs before frequency locking, on the
        // same rows.
        if (rowIdx.length == 0) {
            return;
        }
        DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIdx, getView(), getView().getModel());
        DecAdjApprFormUtils.setFrequencyEntryColumnLock(rowIdx, getView(), getView().getModel());
    }
}
