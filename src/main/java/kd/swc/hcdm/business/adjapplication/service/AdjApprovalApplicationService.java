package kd.swc.hcdm.business.adjapplication.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请应用服务
 */
public class AdjApprovalApplicationService {

    /**
     * Entity of the variable parameters, edited by AdjConfirmVarCfgEdit.
     */
    private static final String ENTITY_VAR_PARAM = "hcdm_adjconfirmvarcfg";

    /**
     * The variables of the adjustment-confirm template: variable key (number) to caption (name).
     */
    public Map<String, String> getVarParamMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_VAR_PARAM);
        QFilter filter = new QFilter("group", "=", AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL);
        Map<String, String> varParamMap = new LinkedHashMap<>();
        for (DynamicObject varParam : helper.query("number,name", new QFilter[] {filter})) {
            varParamMap.put(varParam.getString("number"), varParam.getString("name"));
        }
        return varParamMap;
    }
}
