/*
 * Reads the bill's current detail rows and looks up the master data an entry import needs, each
 * through one "in" filter: employees by number, adjustment files, salary structures, frequencies,
 * standard tables, coefficient tables, and the standard matches of files and items. Match results
 * feed the other lookups. getStdSourceVids and getUseRankFlag pull standard-table and coefficient
 * version ids out of them, and those ids are then resolved to names, frequencies, rank flags and
 * coefficient values. Every query goes through the two private query overloads, and the
 * map-returning lookups are keyed by each record's id.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单明细的导入与读取：单据当前的明细行；导入用的员工、档案、薪酬结构、频度、薪酬标准及其匹配
 */
public final class AdjBillEntryImpHelper {

    private AdjBillEntryImpHelper() {
    }

    /**
     * @param view 单据页面
     * @return 单据当前的明细行（含页面上未保存的修改）
     */
    public static DynamicObject[] getDynamicEntryData(IFormView view) {
        // Reads from the page model rather than the database, so rows edited on the page but not
        // yet saved are included.
        return view.getModel().getEntryEntity(DecAdjApprCreateGridHelper.ENTRY_KEY).toArray(new DynamicObject[0]);
    }

    /**
     * @param structureIds 薪酬结构
     * @return 薪酬结构（名称、分录 entryentity 的定调薪项目 standarditem）
     */
    public static DynamicObject[] getSalayStructure(Set<Long> structureIds) {
        // Loading entryentity.standarditem.id brings each structure's item rows, so a caller can
        // see which items the structure covers.
        return query(DecAdjApprGridHelper.ENTITY_SALARY_STRUCTURE, "id,name,entryentity.standarditem.id",
            new QFilter("id", "in", structureIds));
    }

    /**
     * @param matchResults 档案版本 id 到（项目 id 到匹配结果），可为 null
     * @return "stdTableVid"：匹配到的薪酬标准表版本；"coefficientVid"：匹配到的系数表版本
     */
    public static Map<String, Set<Long>> getStdSourceVids(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResults) {
        // Both sets are always put in the result, empty when matchResults is null or nothing
        // matched, so either key can be read without a null check.
        Set<Long> stdTableVids = new HashSet<>(8);
        Set<Long> coefficientVids = new HashSet<>(8);
        if (matchResults != null) {
            for (Map<Long, SalaryStdMatchResultNew> itemResults : matchResults.values()) {
                for (SalaryStdMatchResultNew result : itemResults.values()) {
                    addIfSet(stdTableVids, result.getStdTableVid());
                    addIfSet(coefficientVids, result.getCoefficientVid());
                }
            }
        }
        Map<String, Set<Long>> vids = new HashMap<>(2);
        vids.put("stdTableVid", stdTableVids);
        vids.put("coefficientVid", coefficientVids);
        return vids;
    }

    private static void addIfSet(Set<Long> ids, Long id) {
        // Null and non-positive version ids stand for no match and are left out; e.g. vids 12, 0
        // and null give {12}.
        if (id != null && id > 0L) {
            ids.add(id);
        }
    }

    /**
     * @param coefficientVids 系数表版本
     * @return 版本 id 到系数表
     */
    public static Map<Long, DynamicObject> getCoefficientInfo(Set<Long> coefficientVids) {
        // Only id and coefficientvalue are loaded; ids not found are simply absent from the map.
        return toIdMap(query("hcdm_coefficient", "id,coefficientvalue", new QFilter("id", "in", coefficientVids)));
    }

    /**
     * @param empNumbers 工号
     * @return 员工（工号 empnumber，人员 person.name）
     */
    public static DynamicObject[] getEmployeeByEmpnumber(Set<String> empNumbers) {
        return query("hrpi_employee", "id,empnumber,person.name", new QFilter("empnumber", "in", empNumbers));
    }

    /**
     * 员工的定调薪档案（档案本身，不含历史版本），各员工的档案中属于该薪酬管理组织的排在前面
     *
     * @param orgId          申请单的薪酬管理组织
     * @param employeeIds    员工
     * @param permFilters    档案的数据权限，为 null 时不限
     * @return 档案（工号 employee.empnumber、是否当前版本、状态、编号、组织、源版本、国家/地区）
     */
    public static DynamicObject[] getAdjFileList(Long orgId, Set<Long> employeeIds, QFilter[] permFilters) {
        // The employee filter always applies; permission filters, when given, are passed to the
        // query alongside it.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee.id", "in", employeeIds));
        if (permFilters != null) {
            filters.addAll(Arrays.asList(permFilters));
        }
        // A record is kept only when its boid is 0 or equals its own id, which drops records whose
        // boid points at another id. Sorting on whether org.id differs from orgId puts false
        // first, so files of the bill's org lead. The stream sort is stable, so query order holds
        // within each half.
        return Arrays.stream(query(AdjApprovalApplicationService.ENTITY_ADJ_FILE,
                "id,boid,number,status,iscurrentversion,org.id,sourcevid,country.id,employee.empnumber",
                filters.toArray(new QFilter[0])))
            .filter(file -> file.getLong("boid") == 0L || file.getLong("boid") == file.getLong("id"))
            .sorted(Comparator.comparing(file -> file.getLong("org.id") != orgId))
            .toArray(DynamicObject[]::new);
    }

    /**
     * @param names 频度名称
     * @return 频度（名称、国家/地区）
     */
    public static DynamicObject[] getFrequencyByName(Set<String> names) {
        return query("hsbs_calfrequency", "id,name,country.id", new QFilter("name", "in", names));
    }

    /**
     * 按档案版本、定调薪项目和生效日期匹配薪酬标准
     *
     * @return 档案版本 id 到（项目 id 到匹配结果）
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(List<MatchStdTableWithAdjFileParam> params) {
        // A new service instance is made per call; the result is keyed by file version id, then by
        // item id.
        return new AdjApprovalApplicationService().batchMatchStdTable(params);
    }

    /**
     * @param matchResults 档案版本 id 到（项目 id 到匹配结果）
     * @return 薪酬标准表版本 id 到（项目 id 到是否启用薪档）
     */
    public static Map<Long, Map<Long, Boolean>> getUseRankFlag(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResults) {
        Map<Long, List<Long>> stdItemMap = new HashMap<>(8);
        matchResults.values().forEach(itemResults -> itemResults.forEach((itemId, result) -> {
            if (result.getStdTableVid() != null && result.getStdTableVid() > 0L) {
                // Only matches that found a table (vid > 0) count. Their item ids are grouped per
                // table version, and an item matched by several files is listed once per file.
                stdItemMap.computeIfAbsent(result.getStdTableVid(), key -> new ArrayList<>(4)).add(itemId);
            }
        }));
        return new SalaryStdApplicationService().getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * @return 薪酬标准表版本 id 到名称
     */
    public static Map<Long, String> getStdTableIdToNameMap(Set<Long> stdTableVids) {
        // A version id that the query does not find is simply missing from the returned map.
        Map<Long, String> names = new HashMap<>(stdTableVids.size());
        for (DynamicObject std : query(SalaryStdTabService.ENTITY_SALARY_STD, "id,name", new QFilter("id", "in", stdTableVids))) {
            names.put(std.getLong("id"), std.getString("name"));
        }
        return names;
    }

    /**
     * @return 薪酬标准表版本 id 到薪酬标准表（频度 frequency），可修改
     */
    public static Map<Long, DynamicObject> getStdTableInfo(Set<Long> stdTableVids) {
        return toIdMap(query(SalaryStdTabService.ENTITY_SALARY_STD, "id,frequency,frequency.name",
            new QFilter("id", "in", stdTableVids)));
    }

    /**
     * @param name 导入模板的列名，必录列带“*”
     * @return 去掉“*”的列名
     */
    public static String removeAster(String name) {
        // E.g. " *Employee no. " becomes "Employee no."; a null name stays null.
        return name == null ? null : name.replace("*", "").trim();
    }

    private static DynamicObject[] query(String entity, String fields, QFilter filter) {
        return query(entity, fields, new QFilter[] {filter});
    }

    /**
     * Every lookup in this class runs through this overload, against the entity the caller names.
     */
    private static DynamicObject[] query(String entity, String fields, QFilter[] filters) {
        return new SWCDataServiceHelper(entity).query(fields, filters);
    }

    private static Map<Long, DynamicObject> toIdMap(DynamicObject[] objects) {
        // If two records share an id, the later one replaces the earlier in the map.
        Map<Long, DynamicObject> map = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            map.put(object.getLong("id"), object);
        }
        return map;
    }
}
