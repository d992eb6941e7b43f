/*
 * Input for finding an item's grade/rank range in one salary standard table; unionId pairs the
 * param with its result.
 */
package kd.sdk.swc.hcdm.common.stdtab;

/**
 * 按薪酬标准表匹配定调薪项目的薪等薪档范围的参数；unionId 对应结果
 */
public class SimpleStdRangeMatchParam {

    /**
     * Copied to the result so that several params can be matched in one call and told apart.
     */
    private String unionId;
    /**
     * Primitive long, 0 until set.
     */
    private long stdTableId;
    private long itemId;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
}
