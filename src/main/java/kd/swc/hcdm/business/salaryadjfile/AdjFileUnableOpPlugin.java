package kd.swc.hcdm.business.salaryadjfile;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪档案失效（档案列表的 unable 操作插件）
 * Each file ends on the end date that the list's date dialog gave (option variable var_bsled).
 */
public class AdjFileUnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bsled");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date bsled = getDate(getOption(), "var_bsled");
        for (DynamicObject file : e.getDataEntities()) {
            file.set("bsled", bsled);
        }
    }

    /** The day (yyyy-MM-dd) in the option's variable of that name. */
    static Date getDate(OperateOption option, String name) {
        String text = option.getVariableValue(name);
        try {
            return SWCDateTimeUtils.parseDate(text, "yyyy-MM-dd");
        } catch (ParseException exc) {
            throw new IllegalArgumentException("not a date: " + text, exc);
        }
    }
}
