/*
 * Stand-in of the platform's operation plugin base: a plugin that an operation of a form's
 * metadata names ("opplugins": operation -> plugin classes) runs inside that operation, with the
 * operation's option, on the data entities the operation acts on.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    /** The host: the option the operation runs with. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The fields the plugin needs loaded on the data entities. */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** The operation's transaction begins: the plugin does its work on the data entities. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
