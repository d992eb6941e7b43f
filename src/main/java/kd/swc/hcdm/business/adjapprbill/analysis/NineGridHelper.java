package kd.swc.hcdm.business.adjapprbill.analysis;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;

/**
 * 九宫格（调薪决策依据）的取数
 * The data of the nine-grid chart (the decision basis of a bill): employees are placed by their
 * business data (performance) and their decided amounts.
 */
public final class NineGridHelper {

    private NineGridHelper() {
    }

    /**
     * @param entryEntity 明细行
     * @return 明细行的员工 id
     */
    public static Set<Long> collectEmployeeIds(DynamicObjectCollection entryEntity) {
        Set<Long> employeeIds = new LinkedHashSet<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            long employeeId = row.getLong("dy_employee.id");
            if (employeeId != 0L) {
                employeeIds.add(employeeId);
            }
        }
        return employeeIds;
    }

    /**
     * 九宫格的落点依据：只有有业务数据的员工落在九宫格中，每个员工的每个定调薪项目一条
     *
     * @param entryEntity      明细行
     * @param bizDataPersonIds 有业务数据的员工 id
     * @return “员工id_项目id” 到落点依据
     */
    public static Map<String, NineGridCompareEntity> getNineGridCompareEntityMap(DynamicObjectCollection entryEntity,
        Set<Long> bizDataPersonIds) {
        Map<String, NineGridCompareEntity> entityMap = new HashMap<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            long employeeId = row.getLong("dy_employee.id");
            if (!bizDataPersonIds.contains(employeeId)) {
                continue;
            }
            long standardItemId = row.getLong("dy_standarditem.id");
            entityMap.put(employeeId + "_" + standardItemId,
                new NineGridCompareEntity(employeeId, standardItemId, row.getBigDecimal("dy_amount")));
        }
        return entityMap;
    }
}
