package kd.swc.hcdm.business.salaryadjfile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪档案再次生效（档案列表的 donothing_effect 操作插件）
 * The licence is asked for the files' persons first; when it refuses, no file changes. Otherwise
 * each disabled file is in use again from the start date that the list's date dialog gave (option
 * variable var_bsed), until further notice.
 */
public class AdjFileAgainEffectOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AdjFileAgainEffectOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> persons = Arrays.stream(e.getDataEntities()).map(file -> file.getDynamicObject("person"))
            .collect(Collectors.toList());
        String message = AdjFileCertCommonHelper.getForbiddenMessage(persons);
        if (message != null) {
            logger.info("AdjFileAgainEffectOpPlugin: refused by the licence: {}", message);
            return;
        }
        againEffect(e.getDataEntities(), AdjFileUnableOpPlugin.getDate(getOption(), "var_bsed"));
    }

    /** Each disabled file is audited again, valid from the start date until further notice. */
    static void againEffect(DynamicObject[] files, Date bsed) {
        for (DynamicObject file : files) {
            if (AdjFileStatusEnum.UNABLE.getCode().equals(file.getString("status"))) {
                file.set("status", AdjFileStatusEnum.AUDITED.getCode());
                file.set("bsed", bsed);
                file.set("bsled", SWCDateTimeUtils.getMaxBsled());
            }
        }
    }
}
