package kd.swc.hcdm.business.adjapplication.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.bec.BusinessEventServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案应用服务
 * Application service of salary adjustment files: the business events that bracket operations on
 * files, and the files a salary adjustment bill may add persons from.
 */
public class AdjFileApplicationService {

    /**
     * Entity of the business events of files: eventtype (EventTypeEnum code), status ("0" begun,
     * "1" ended).
     */
    private static final String ENTITY_EVENT = "hcdm_adjfileevent";

    private static final String EVENT_STATUS_BEGUN = "0";

    private static final String EVENT_STATUS_ENDED = "1";

    /**
     * 开始一个业务事件：登记事件记录，返回事件id。操作带着这个id运行，结束后调用 endEvent。
     *
     * @param eventTypeCode EventTypeEnum 的编码
     * @return 事件id
     */
    public String beginEvent(String eventTypeCode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_EVENT);
        DynamicObject event = helper.generateEmptyDynamicObject();
        event.set("eventtype", eventTypeCode);
        event.set("status", EVENT_STATUS_BEGUN);
        return String.valueOf(helper.saveOne(event));
    }

    /**
     * 结束业务事件：把仍在进行中的事件标记为结束，并发布（事件编码为事件类型编码）。
     * Events that are unknown or already ended are skipped, so an event is published once.
     *
     * @param eventIds beginEvent 返回的事件id
     */
    public void endEvent(List<String> eventIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_EVENT);
        for (String eventId : eventIds) {
            DynamicObject event = helper.queryOne("id,eventtype,status", Long.valueOf(eventId));
            if (event == null || !EVENT_STATUS_BEGUN.equals(event.getString("status"))) {
                continue;
            }
            event.set("status", EVENT_STATUS_ENDED);
            helper.saveOne(event);
            Map<String, Object> data = new HashMap<>(1);
            data.put("eventId", eventId);
            BusinessEventServiceHelper.triggerEvent(event.getString("eventtype"), data);
        }
    }

    /**
     * 定调薪申请单添加人员时可选的档案：已审核、可用、属于申请单所在组织，且在生效日期当天有效的档案版本。
     *
     * @param effectiveDate 申请单的生效日期
     * @param orgId 申请单所在组织id
     * @return 档案列表的过滤条件
     */
    public List<QFilter> getAdjFileF7FilterForAdjBillAddPerson(Date effectiveDate, long orgId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("bsed", "<=", effectiveDate));
        filters.add(new QFilter("bsled", ">=", effectiveDate));
        return filters;
    }
}
