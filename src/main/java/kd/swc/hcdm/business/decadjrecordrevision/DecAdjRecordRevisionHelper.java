package kd.swc.hcdm.business.decadjrecordrevision;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 定调薪记录修订帮助类
 */
public class DecAdjRecordRevisionHelper {

    /** 定调薪记录修订页面 */
    private static final String FORM_REVISION = "hcdm_revision";

    /**
     * 新增定调薪数据：修订页面（弹窗）以新增模式打开，不显示提示。
     * The revision form, modal, in add-new mode (custom param type = "addnew", tipsvisible = false).
     */
    public static FormShowParameter partAddnew() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_REVISION);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionHelper_0", "swc-hcdm-business"));
        parameter.setCustomParam("type", "addnew");
        parameter.setCustomParam("tipsvisible", Boolean.FALSE);
        return parameter;
    }

    /**
     * @param key 字段
     * @return 修订页面行上的字段标识
     */
    public static String buildPKey(String key) {
        return key + "_p";
    }
}
