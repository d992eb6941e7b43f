/*
 * Stand-in of the platform's form operation, as handed to the operation events.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, OperateOption option) {
        this(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
