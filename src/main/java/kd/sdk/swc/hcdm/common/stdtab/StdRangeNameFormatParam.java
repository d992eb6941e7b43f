/*
 * Carries one request for the display name of a grade and rank range: a caller key, the standard
 * table id, the range as grade id to rank ids, and whether ranks are used.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.util.List;
import java.util.Map;

/**
 * 薪等薪档范围显示名的参数
 */
public class StdRangeNameFormatParam {

    private String unionId;
    private long stdTableId;
    /**
     * Null until set; the setter keeps the caller's map object itself, so later changes to that
     * map show here.
     */
    private Map<Long, List<Long>> rangeData;
    private boolean useRank;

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

    public Map<Long, List<Long>> getRangeData() {
        return rangeData;
    }

    public void setRangeData(Map<Long, List<Long>> rangeData) {
        this.rangeData = rangeData;
    }

    public boolean isUseRank() {
        return useRank;
    }

    public void setUseRank(boolean useRank) {
        this.useRank = useRank;
    }
}
