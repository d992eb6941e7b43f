/*
 * Stand-in of the platform's form operation, as handed to the operation events, with the name the
 * form's metadata gives it.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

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

    private String entityId;
    private String permissionItemId;
    private String permissionEntityId;

    /** The host: the entity the operation acts on and the permission item it needs (the form's metadata). */
    public void setPermission(String entityId, String permissionItemId, String permissionEntityId) {
        this.entityId = entityId;
        this.permissionItemId = permissionItemId;
        this.permissionEntityId = permissionEntityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public String getPermissionEntityId() {
        return permissionEntityId;
    }

    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    /** The rows of the list selected when the operation runs (none on a form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
