package kd.swc.hcdm.business.adjapplication.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.bec.BusinessEventServiceHelper;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.LastDecAdjSalaryParam;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案应用服务
 * Application service of salary adjustment files: the business events that bracket operations on
 * files, the files a salary adjustment bill may add persons from, a person's HR data valid on a
 * date, and the latest decided salary of a file's item.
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

    /**
     * 定调薪记录
     */
    public static final String ENTITY_SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    /**
     * 合同工作地（agreedlocation），按员工
     */
    public Map<Long, Map<Date, DynamicObject>> queryContrworklocByEmpIdBsed(Map<Long, Set<Date>> employeeDates) {
        return queryValidOnDates("hrpi_contrworkloc", "employee.id", employeeDates);
    }

    /**
     * 雇佣关系（入职日期 startdate），按员工
     */
    public Map<Long, Map<Date, DynamicObject>> queryEmpentrelByEmpIdBsed(Map<Long, Set<Date>> employeeDates) {
        return queryValidOnDates("hrpi_empentrel", "employee.id", employeeDates);
    }

    /**
     * 试用期（转正日期 realregulardate），按员工
     */
    public Map<Long, Map<Date, DynamicObject>> queryTrialperiodByEmpIdBsed(Map<Long, Set<Date>> employeeDates) {
        return queryValidOnDates("hrpi_trialperiod", "employee.id", employeeDates);
    }

    /**
     * 任职经历（工作地 workplace），按任职
     */
    public Map<Long, Map<Date, DynamicObject>> queryEmpposorgrelByDepIdBsed(Map<Long, Set<Date>> depEmpDates) {
        return queryValidOnDates("hrpi_empposorgrel", "depemp.id", depEmpDates);
    }

    /**
     * @return id 到（日期到该日期有效的记录），记录的有效期为 bsed 到 bsled
     */
    private static Map<Long, Map<Date, DynamicObject>> queryValidOnDates(String entity, String keyField,
        Map<Long, Set<Date>> idDates) {
        Map<Long, Map<Date, DynamicObject>> result = new HashMap<>(idDates.size());
        if (idDates.isEmpty()) {
            return result;
        }
        DynamicObject[] records = new SWCDataServiceHelper(entity).query("id," + keyField + ",bsed,bsled",
            new QFilter[] {new QFilter(keyField, "in", idDates.keySet())});
        for (DynamicObject record : records) {
            long id = record.getLong(keyField);
            for (Date date : idDates.get(id)) {
                if (HisDynMatchVersionHelper.isValidOn(record, date)) {
                    result.computeIfAbsent(id, key -> new HashMap<>(2)).put(date, record);
                }
            }
        }
        return result;
    }

    /**
     * 档案项目在日期（含）之前最近一次生效的定调薪记录（有效、可用的）
     *
     * @param fields 字段
     * @param params 档案、项目、日期
     * @return 档案 id 到（项目 id 到定调薪记录）
     */
    public Map<Long, Map<Long, DynamicObject>> getLastDecAdjSalary(String fields, List<LastDecAdjSalaryParam> params) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_SALARY_ADJ_RECORD);
        for (LastDecAdjSalaryParam param : params) {
            DynamicObject last = null;
            DynamicObject[] records = helper.query(fields, new QFilter[] {
                new QFilter("salaryadjfile.id", "=", param.getFileId()), new QFilter("standarditem.id", "=", param.getItemId()),
                new QFilter("datastatus", "=", "1"), new QFilter("enable", "=", "1")});
            for (DynamicObject record : records) {
                Date bsed = record.getDate("bsed");
                boolean before = param.getBsed() == null || bsed == null || !bsed.after(param.getBsed());
                if (before && (last == null || bsed != null && bsed.after(last.getDate("bsed")))) {
                    last = record;
                }
            }
            if (last != null) {
                result.computeIfAbsent(param.getFileId(), key -> new HashMap<>(4)).put(param.getItemId(), last);
            }
        }
        return result;
    }

    /**
     * 没有档案版本的提示（不带行、工号前缀）：档案编号、原因和生效日期
     *
     * @param result 档案版本匹配结果
     * @return 提示
     */
    public static String msgNoPrefix(AdjfileMatchResult result) {
        String reason = result.getAdjfileNotFoundErrorEnum() == null ? ""
            : result.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString();
        String bsed = result.getBsed() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(result.getBsed());
        return String.format(Locale.ROOT, ResManager.loadKDString("定调薪档案%1$s：%2$s（生效日期：%3$s）。",
            "AdjFileApplicationService_0", "swc-hcdm-business"), result.getAdjFileNumber(), reason, bsed);
    }

    /**
     * 定薪：各档案已有定调薪记录（有效、可用的）中最晚的生效日期
     *
     * @param fileBoIds 档案
     * @return 档案 id 到最晚的生效日期，没有记录的档案不在其中
     */
    public Map<Long, Date> getMaxBsedOfRecordForDecType(Set<Long> fileBoIds) {
        Map<Long, Date> maxBsed = new HashMap<>(fileBoIds.size());
        for (DynamicObject record : queryRecords(fileBoIds)) {
            maxBsed.merge(record.getLong("salaryadjfile.id"), record.getDate("bsed"),
                (left, right) -> left.after(right) ? left : right);
        }
        return maxBsed;
    }

    /**
     * 调薪：各档案各项目已有定调薪记录（有效、可用的）中最晚的生效日期
     *
     * @param fileBoIdToItemIds 档案 id 到项目 id
     * @return 档案 id 到（项目 id 到最晚的生效日期），没有记录的不在其中
     */
    public Map<Long, Map<Long, Date>> getMaxBsedOfRecordForAdjType(Map<Long, Set<Long>> fileBoIdToItemIds) {
        Map<Long, Map<Long, Date>> maxBsed = new HashMap<>(fileBoIdToItemIds.size());
        for (DynamicObject record : queryRecords(fileBoIdToItemIds.keySet())) {
            long fileId = record.getLong("salaryadjfile.id");
            long itemId = record.getLong("standarditem.id");
            if (fileBoIdToItemIds.get(fileId).contains(itemId)) {
                maxBsed.computeIfAbsent(fileId, key -> new HashMap<>(4)).merge(itemId, record.getDate("bsed"),
                    (left, right) -> left.after(right) ? left : right);
            }
        }
        return maxBsed;
    }

    private static DynamicObject[] queryRecords(Set<Long> fileBoIds) {
        return new SWCDataServiceHelper(ENTITY_SALARY_ADJ_RECORD).query("id,salaryadjfile,standarditem,bsed",
            new QFilter[] {new QFilter("salaryadjfile.id", "in", fileBoIds), new QFilter("datastatus", "=", "1"),
                new QFilter("enable", "=", "1"), new QFilter("bsed", "is not null", null)});
    }
}
