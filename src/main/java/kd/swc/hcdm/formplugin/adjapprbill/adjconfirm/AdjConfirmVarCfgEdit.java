/*
 * Edits a variable-parameter record whose gettype selects its source. Type "0" links the variable
 * to a field of an entity, and type "1" clears and hides the entity and entity field.
 * beforeBindData sets these fields when the record loads and propertyChanged updates them when
 * gettype changes. On save or submit, the number of a record that is not system-preset must match
 * a lowercase identifier pattern, or the operation is cancelled.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 变量参数设置页编辑插件
 */
public class AdjConfirmVarCfgEdit extends SWCDataBaseEdit {

    /**
     * A lowercase letter or underscore, then at least one more lowercase letter, digit or
     * underscore: "ab_1" passes, while "a" and "1ab" fail.
     */
    private static final Pattern pattern = Pattern.compile("^[a-z_][a-z0-9_]+$");

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 特殊处理调薪确认模板分组下面的变量参数设置
        long groupId = getModel().getDataEntity().getLong("group.id");
        String getType = getModel().getDataEntity().getString("gettype");
        // For type "0" in the adjustment-confirm template group, the entity is fixed to
        // hcdm_adjapprperson and locked.
        if ("0".equals(getType) && AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL == groupId) {
            this.getView().setEnable(false, "entity");
            this.getModel().setValue("entity", "hcdm_adjapprperson");
        }
        // Type "1" clears entity and entity field before hiding them, so no stale entity link
        // stays on the record.
        if ("1".equals(getType)) {
            this.getModel().setValue("entity", null);
            this.getModel().setValue("entityfield", null);
            this.getView().setVisible(false, "entity", "entityfield");
        }

        boolean isSysPreSet = getModel().getDataEntity().getBoolean("issyspreset");
        // System-preset records cannot change their number, entity or entity field.
        if (isSysPreSet) {
            this.getView().setEnable(false, "number", "entity", "entityfield");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        String getType = getModel().getDataEntity().getString("gettype");
        // Only a gettype change is handled. Type "0" resets the entity and shows both fields,
        // while type "1" clears and hides them, as beforeBindData does.
        if ("gettype".equals(fieldKey)) {
            if ("0".equals(getType)) {
                this.getModel().setValue("entity", "hcdm_adjapprperson");
                this.getView().setVisible(true, "entity", "entityfield");
            } else if ("1".equals(getType)) {
                this.getModel().setValue("entity", null);
                this.getModel().setValue("entityfield", null);
                this.getView().setVisible(false, "entity", "entityfield");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()){
            case "save":
            case "submit":
                String  number = getModel().getDataEntity().getString("number");
                boolean isSysPreSet = getModel().getDataEntity().getBoolean("issyspreset");
                Matcher matcher = pattern.matcher(number);
                // Preset records skip the pattern check, and cancelling stops the save or submit
                // after the tip is shown.
                if (!isSysPreSet && !matcher.matches()) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("“编码”仅支持小写字母、数字及下划线，且不能数字开头。", "AdjConfirmVarCfgEdit_0", "swc-hcdm-formplugin"));
                    args.setCancel(true);
                }
                break;
                default:
        }
    }

}
