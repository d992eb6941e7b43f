/*
 * Bundles the input of one standard-table match for a person's employment record: item, salary
 * scheme and salary structure ids, the record id, the person's contrast-property values and a
 * caller key, with no checks on any of them.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.util.List;
import java.util.Map;

/**
 * 按任职经历匹配薪酬标准的参数：薪酬体系（版本）、薪酬结构和定调薪项目给出薪酬标准表，人员的对比属性值（对比属性配置 id 到值）随结果
 * 返回；unionId 对应结果
 */
public class StdMatchParamWithDepEmp {

    /**
     * Primitive long ids default to 0 when never set, so an unset id cannot be told apart from an
     * explicit 0.
     */
    private long standardItemId;
    private long stdScmId;
    private long salayStructureId;
    private long depempId;
    /**
     * Map from a contrast-property configuration id to a list of ids; null until set, and the
     * setter keeps the caller's map object, not a copy.
     */
    private Map<Long, List<Long>> personPropValue;
    private String unionId;

    public long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public long getStdScmId() {
        return stdScmId;
    }

    public void setStdScmId(long stdScmId) {
        this.stdScmId = stdScmId;
    }

    public long getSalayStructureId() {
        return salayStructureId;
    }

    public void setSalayStructureId(long salayStructureId) {
        this.salayStructureId = salayStructureId;
    }

    /**
     * @return 任职经历（hrpi_depemp）
     */
    public long getDepempId() {
        return depempId;
    }

    public void setDepempId(long depempId) {
        this.depempId = depempId;
    }

    public Map<Long, List<Long>> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, List<Long>> personPropValue) {
        this.personPropValue = personPropValue;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
