/*
 * Operation plugin that, inside the operation's transaction, sets the status of every selected
 * file to the abandoned code. It checks nothing first, so files of any status are abandoned.
 */
package kd.swc.hcdm.business.salaryadjfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;

/**
 * 定调薪档案废弃（档案列表的 abandon 操作插件）
 * Each file is marked abandoned.
 */
public class AdjFileAbandonOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject file : e.getDataEntities()) {
            file.set("status", AdjFileStatusEnum.ABANDONED.getCode());
        }
    }
}
