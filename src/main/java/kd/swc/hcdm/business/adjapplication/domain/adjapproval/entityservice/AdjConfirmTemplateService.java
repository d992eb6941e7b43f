package kd.swc.hcdm.business.adjapplication.domain.adjapproval.entityservice;

/**
 * 调薪确认模板实体服务
 */
public class AdjConfirmTemplateService {

    /**
     * Id of the variable-parameter group that holds the variables of the adjustment-confirm template.
     */
    public static final long GROUP_ID_ADJ_CONFIRM_TPL = 1001L;
}
