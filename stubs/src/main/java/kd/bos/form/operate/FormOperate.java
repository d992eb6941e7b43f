/*
 * Stand-in of the platform's form operation, as handed to the operation events, with the name the
 * form's metadata gives it.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public class FormOperate {

    private final String operateKey;
    private LocaleString operateName;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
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
