package kd.swc.hcdm.business.adjapprbill.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 调薪决策依据的业务数据（如绩效结果）
 * Business data of employees (such as performance results) that the decision basis of a bill
 * rests on: records of hcdm_bizdata (employee, business item, date, value).
 */
public final class BizDataEntryHelper {

    /**
     * 业务数据
     */
    private static final String ENTITY_BIZ_DATA = "hcdm_bizdata";

    private BizDataEntryHelper() {
    }

    /**
     * @param employeeIds 员工
     * @param bizItemIds  业务项目，为空时不限
     * @param beginDate   业务日期起，可为 null
     * @param endDate     业务日期止，可为 null
     * @return 员工在期间内这些项目的业务数据
     */
    public static DynamicObject[] queryBizdatasByEmployee(Collection<Long> employeeIds, Collection<?> bizItemIds,
        Date beginDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee.id", "in", new ArrayList<>(employeeIds)));
        if (bizItemIds != null && !bizItemIds.isEmpty()) {
            List<Long> itemIds = bizItemIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
            filters.add(new QFilter("bizitem", "in", itemIds));
        }
        if (beginDate != null) {
            filters.add(new QFilter("bizdate", ">=", beginDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", endDate));
        }
        return new SWCDataServiceHelper(ENTITY_BIZ_DATA).query("id,employee,bizitem,bizdate,value",
            filters.toArray(new QFilter[0]));
    }
}
