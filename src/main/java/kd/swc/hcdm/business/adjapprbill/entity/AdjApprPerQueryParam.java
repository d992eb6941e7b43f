/*
 * Holds the query conditions for adjustment persons: bill ids, file ids and person ids. Callers
 * fill whichever conditions they need through the setters.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.util.List;
import java.util.Set;

/**
 * 定调薪人员查询条件，为空的条件不参与过滤
 */
public class AdjApprPerQueryParam {

    private List<Long> adjApprBillIds;
    private Set<Long> adjFileIds;
    private List<Long> adjPersonIdList;

    public List<Long> getAdjApprBillIds() {
        return adjApprBillIds;
    }

    public void setAdjApprBillIds(List<Long> adjApprBillIds) {
        this.adjApprBillIds = adjApprBillIds;
    }

    /**
     * @param adjApprBillId 只查这张单据
     */
    public void setAdjApprBillId(Long adjApprBillId) {
        // Collections.singletonList cannot be changed, so a caller must not add to the list this
        // returns. A null id gives a list holding one null rather than no condition.
        this.adjApprBillIds = java.util.Collections.singletonList(adjApprBillId);
    }

    public Set<Long> getAdjFileIds() {
        return adjFileIds;
    }

    public void setAdjFileIds(Set<Long> adjFileIds) {
        this.adjFileIds = adjFileIds;
    }

    public List<Long> getAdjPersonIdList() {
        return adjPersonIdList;
    }

    public void setAdjPersonIdList(List<Long> adjPersonIdList) {
        this.adjPersonIdList = adjPersonIdList;
    }
}
