/*
 * Collects what is needed to query one person: file version, employee, dep-emp id, a date and a
 * person type, set through setters.
 */
package kd.sdk.swc.hcdm.common.adj;

import java.util.Date;

/**
 * 人员维度查询参数：一个档案版本在某个日期下的人员信息
 */
public class PersonQueryParam {

    /**
     * Primitive longs read as 0 until set.
     */
    private long adjFileVersionId;
    private long employeeId;
    private long depEmpId;
    /**
     * Left null until setBsed is called.
     */
    private Date bsed;
    private String personType;

    public long getAdjFileVersionId() {
        return adjFileVersionId;
    }

    public void setAdjFileVersionId(long adjFileVersionId) {
        this.adjFileVersionId = adjFileVersionId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    /**
     * @param adjFileId 档案（版本）id，同 setAdjFileVersionId
     */
    public void setAdjFileId(long adjFileId) {
        // Writes the same field as setAdjFileVersionId, so whichever of the two is called last
        // wins.
        this.adjFileVersionId = adjFileId;
    }

    /**
     * @param personType 人员类型："1" 定调薪人员
     */
    public void setPersonType(String personType) {
        this.personType = personType;
    }
}
