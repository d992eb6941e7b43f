/*
 * This list plugin runs when opened with addPersonFlag equal to "true" and a billid. It narrows
 * the person list by the attribution type of the bill's salary adjustment reason. Type 1 adds type
 * = 0, type 2 adds type = 1, and any other value adds nothing. A missing parameter or bill leaves
 * the filters unchanged.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 调薪申请单添加人员列表，按申请单的属性分类过滤
 */
public class DecAdjAddPersonSetFilterDemoList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(DecAdjAddPersonSetFilterDemoList.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilters = event.getQFilters();
        // 无过滤条件列表时直接返回
        if (qFilters == null) {
            return;
        }
        // Both parameters are cast to String. billid is later parsed with Long.valueOf.
        String addPersonFlag = (String) this.getView().getFormShowParameter().getCustomParam("addPersonFlag");
        String billid = (String) this.getView().getFormShowParameter().getCustomParam("billid");
        logger.info("addPersonFlag is:{},billid is:{}",addPersonFlag,billid);
        if (StringUtils.isBlank(addPersonFlag) || !addPersonFlag.equals("true") || StringUtils.isBlank(billid)) {
            return;
        }

        SWCDataServiceHelper serviceHelper =
                new SWCDataServiceHelper("hcdm_adjapprbill");
        DynamicObject billObj = serviceHelper.loadSingle(Long.valueOf(billid));
        // billObj为空则返回
        if(ObjectUtils.isEmpty(billObj)){
            return;
        }

        // Filters are appended to the event's own list, so they combine with the conditions
        // already there.
        String attributiontype = billObj.getString("salaryadjrsn.attributiontype");
        if ("1".equals(attributiontype)) {
            qFilters.add(new QFilter("type", "=", "0"));
        }else if ("2".equals(attributiontype)) {
            qFilters.add(new QFilter("type", "=", "1"));
        }
    }
}
