/*
 * Names one standard table and the item ids to read from it; the table id is a primitive long that
 * defaults to 0, and the item list stays null until set.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.util.List;

/**
 * 薪酬标准数据查询参数：薪酬标准表及其中的定调薪项目（为空时查全部项目）
 */
public class StdTableDataQueryParam {

    private long stdTableId;
    private List<Long> itemIds;

    public long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public List<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<Long> itemIds) {
        this.itemIds = itemIds;
    }
}
