/*
 * Immutable key for finding a file's latest salary decision for an item before a date: file id,
 * item id and date, fixed at construction. The Date object is kept as passed, so changing it later
 * changes this key.
 */
package kd.swc.hcdm.business.adjapplication.domain.adjfile;

import java.util.Date;

/**
 * 查询档案某项目在某日期前最近一次定调薪的条件
 */
public class LastDecAdjSalaryParam {

    private final long fileId;
    private final long itemId;
    private final Date bsed;

    public LastDecAdjSalaryParam(long fileId, long itemId, Date bsed) {
        this.fileId = fileId;
        this.itemId = itemId;
        this.bsed = bsed;
    }

    public long getFileId() {
        return fileId;
    }

    public long getItemId() {
        return itemId;
    }

    public Date getBsed() {
        return bsed;
    }
}
