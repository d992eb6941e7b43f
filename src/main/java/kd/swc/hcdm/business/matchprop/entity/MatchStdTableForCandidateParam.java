/*
 * Mutable holder of the inputs for matching one candidate's salary item to a salary standard;
 * callers fill it through the setters before passing it on. The ids are primitive longs, so an id
 * that was never set reads as 0 rather than null. The effective date stays null until it is set.
 */
package kd.swc.hcdm.business.matchprop.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 候选人定薪项目匹配薪酬标准的参数：候选人、定薪申请单、薪酬体系版本、薪酬结构、定调薪项目、生效日期
 */
public class MatchStdTableForCandidateParam {

    /**
     * Starts at 0 like every long field here, so 0 cannot be told apart from "not set".
     */
    private long candidateId;
    private DynamicObject candidateBillObj;
    private long stdScmId;
    private long salaryStructureId;
    private long stdItemId;
    /**
     * The effective date used for the match; it is null until setBsed is called.
     */
    private Date bsed;

    public long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(long candidateId) {
        this.candidateId = candidateId;
    }

    public void setCandidateBillObj(DynamicObject candidateBillObj) {
        this.candidateBillObj = candidateBillObj;
    }

    public long getStdScmId() {
        return stdScmId;
    }

    public void setStdScmId(long stdScmId) {
        this.stdScmId = stdScmId;
    }

    public long getSalaryStructureId() {
        return salaryStructureId;
    }

    public void setSalaryStructureId(long salaryStructureId) {
        this.salaryStructureId = salaryStructureId;
    }

    public long getStdItemId() {
        return stdItemId;
    }

    public void setStdItemId(long stdItemId) {
        this.stdItemId = stdItemId;
    }

    public Date getBsed() {
        return bsed;
    }

    /**
     * Stores the given Date object itself, so later changes to it show through getBsed.
     */
    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }
}
