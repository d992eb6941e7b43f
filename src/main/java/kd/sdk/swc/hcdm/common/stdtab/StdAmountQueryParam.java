/*
 * Carries the lookup key of a salary-standard amount query: the standard table, item, grade and
 * rank ids plus a caller key, each set one by one through its setter.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 薪酬标准金额查询参数
 */
public class StdAmountQueryParam {

    /**
     * Long rather than long, so an id that is never set reads as null instead of 0.
     */
    private Long stdTabId;
    private Long itemId;
    private Long gradeId;
    private Long rankId;
    private String unionId;

    public Long getStdTabId() {
        return stdTabId;
    }

    public void setStdTabId(Long stdTabId) {
        this.stdTabId = stdTabId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getGradeId() {
        return gradeId;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
    }

    public Long getRankId() {
        return rankId;
    }

    public void setRankId(Long rankId) {
        this.rankId = rankId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
