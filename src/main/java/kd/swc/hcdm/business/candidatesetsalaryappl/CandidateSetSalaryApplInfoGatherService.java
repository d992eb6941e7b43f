/*
 * Constant maps that pair source fields (offer salary info, onboarding bill, education,
 * qualification) with application header, person-row and detail fields. The lists name the detail
 * fields to clear when the item, standard table or coefficient changes. gatherOnBrdBillInfo loads,
 * per candidate, the onboarding bill, education, qualification, and the department type and
 * industry type of the bill's department. All of these are fetched through the private first
 * helper or a direct loadSingle call.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请的信息采集：候选人的入职办理单、教育经历、职业资格及入职部门的部门类型、行业类型，以及申请单各字段与来源字段的对应
 */
public final class CandidateSetSalaryApplInfoGatherService {

    /**
     * 入职办理单
     */
    public static final String ENTITY_ONBRD_INFO = "hom_onbrdinfo";

    /**
     * 候选人教育经历
     */
    public static final String ENTITY_CAN_EDU_EXP = "hcf_caneduexp";

    /**
     * 候选人职业资格
     */
    public static final String ENTITY_CAN_OCP_QUAL = "hcf_canocpqual";

    /**
     * 部门类型
     */
    public static final String ENTITY_DEPARTMENT_TYPE = "haos_departmenttype";

    /**
     * 行业类型
     */
    public static final String ENTITY_INDUSTRY_TYPE = "hbss_industrytype";

    /**
     * 定薪明细中取自匹配结果的字段：更换或清空定调薪项目时清空
     */
    public static final List<String> PERSETSALREC_LIST = ImmutableList.of("salarystd", "coefficient", "salarel",
        "grade", "rank", "amount", "frequency", "currency", "overstandardtype", "salarypercent", "salaryseeprate");

    /**
     * 定薪明细中取自薪酬标准表的字段：重新匹配薪酬标准表前清空
     */
    public static final List<String> PERSETSALREC_LIST_STDTABLE_REL = ImmutableList.of("salarystd", "salarel",
        "grade", "rank", "amount", "frequency", "currency", "overstandardtype", "salarypercent", "salaryseeprate");

    /**
     * 定薪明细中取决于薪酬系数的字段：重新匹配系数前清空
     */
    public static final List<String> PERSETSALREC_LIST_COEFFICIENT_REL = ImmutableList.of("coefficient", "amount",
        "overstandardtype", "salarypercent", "salaryseeprate");

    /**
     * 人员分录字段 -> 表头展示字段
     */
    public static final Map<String, String> SHOW_BILL_FIELD_PERSONENTRY_MAP = ImmutableMap.<String, String>builder()
        .put("name", "showname").put("employeeno", "showemployeeno").put("department", "showdepartment")
        .put("apositiontype", "showapositiontype").put("position", "showposition")
        .put("stdposition", "showstdposition").put("job", "showjob").put("adminorg", "showadminorg")
        .put("escrowstaff", "showescrowstaff").put("empgroup", "showempgroup").put("depcytype", "showdepcytype")
        .put("salarystructure", "showsalarystructure").put("stdscmvid", "showstdscmvid")
        .put("setsalaryeffdt", "showsetsalaryeffdt").build();

    /**
     * 候选人定薪信息字段 -> 表头字段
     */
    public static final Map<String, String> CANDIDATE_SET_SALARY_SHOW_MAP = ImmutableMap.of("org", "org",
        "salarystructure", "showsalarystructure", "effectdate", "showsetsalaryeffdt");

    /**
     * 候选人定薪信息字段 -> 人员分录字段
     */
    public static final Map<String, String> CANDIDATE_SET_SALARY_PERSON_MAP = ImmutableMap.of("salarystructure",
        "salarystructure", "effectdate", "setsalaryeffdt");

    /**
     * 候选人定薪信息的定薪项目字段 -> 定薪明细字段
     */
    public static final Map<String, String> CANDIDATE_SET_SALARY_MAP = ImmutableMap.of("standarditem", "standarditem",
        "amount", "amount", "currency", "currency", "frequency", "frequency", "remark", "remark");

    /**
     * 入职办理单字段 -> 人员分录字段（transdate 由入职日期推出）
     */
    public static final Map<String, String> ONBRDINFO_PERSONENTRY_MAP = ImmutableMap.<String, String>builder()
        .put("candidate", "candidate").put("id", "onbrdinfo").put("name", "name").put("employeeno", "employeeno")
        .put("aadminorg", "department").put("affaadminorg", "adminorg").put("recruittype", "recruittype")
        .put("apositiontype", "apositiontype").put("position", "position").put("stdposition", "stdposition")
        .put("job", "job").put("transdate", "transdate").put("departmenttype", "departmenttype")
        .put("industrytype", "industrytype").build();

    /**
     * 教育经历字段 -> 人员分录字段
     */
    public static final Map<String, String> CANEDUEXP_MAP = ImmutableMap.of("education", "education",
        "schoolcharacter", "schoolcharacter", "graduateschool", "graduateschool");

    /**
     * 职业资格字段 -> 人员分录字段
     */
    public static final Map<String, String> CANOCPQUAL_MAP = ImmutableMap.of("qualname", "ocpqual");

    private CandidateSetSalaryApplInfoGatherService() {
    }

    /**
     * 采集候选人的定薪申请信息
     *
     * @param candidateIds 候选人
     * @return 候选人 id 到（实体编码到数据）：入职办理单（待入职或已入职的）、教育经历（最高学历，没有时取第一条）、职业资格、
     *     入职部门的部门类型和行业类型；没有的为 null
     */
    public static Map<Long, Map<String, DynamicObject>> gatherOnBrdBillInfo(Set<Long> candidateIds) {
        // Every requested candidate gets an entry, even when nothing is found. The inner map
        // always holds all five keys, and missing data is stored as null values.
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(candidateIds.size());
        for (Long candidateId : candidateIds) {
            Map<String, DynamicObject> info = new HashMap<>(8);
            QFilter candidateFilter = new QFilter("candidate", "=", candidateId);
            DynamicObject onBrdBill = first(ENTITY_ONBRD_INFO, candidateFilter,
                new QFilter("enrollstatus", "in", ImmutableList.of("2", "3")));
            info.put(ENTITY_ONBRD_INFO, onBrdBill);
            // Education falls back to the candidate's first record of any kind when none is
            // flagged as the highest degree.
            DynamicObject highest = first(ENTITY_CAN_EDU_EXP, candidateFilter, new QFilter("ishighestdegree", "=", true));
            info.put(ENTITY_CAN_EDU_EXP, highest != null ? highest : first(ENTITY_CAN_EDU_EXP, candidateFilter));
            info.put(ENTITY_CAN_OCP_QUAL, first(ENTITY_CAN_OCP_QUAL, candidateFilter));
            // The department comes from the onboarding bill's aadminorg. With no bill or no
            // department, both type entries are null.
            DynamicObject department = onBrdBill == null ? null : onBrdBill.getDynamicObject("aadminorg");
            info.put(ENTITY_DEPARTMENT_TYPE, department == null ? null
                : new SWCDataServiceHelper(ENTITY_DEPARTMENT_TYPE).loadSingle(department.get("departmenttype")));
            info.put(ENTITY_INDUSTRY_TYPE, department == null ? null
                : new SWCDataServiceHelper(ENTITY_INDUSTRY_TYPE).loadSingle(department.get("industrytype")));
            result.put(candidateId, info);
        }
        return result;
    }

    /**
     * Only ids are queried first, and then the full object of the first hit is loaded, which takes
     * two round trips. "First" follows the query's result order, since no sort is given.
     */
    private static DynamicObject first(String entity, QFilter... filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject[] found = helper.query("id", filters);
        return found.length == 0 ? null : helper.loadSingle(found[0].get("id"));
    }
}
