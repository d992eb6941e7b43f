/*
 * Mutable holder for the progress of adding people in the background: two timestamps and six
 * counters. The counters start at 0 and the dates at null. Nothing here keeps the counters
 * consistent with each other, so whoever fills the bean sets each one.
 */
package kd.swc.hcdm.common.entity.adjapprbill;

import java.util.Date;

/**
 * 后台添加人员的进度
 */
public class AdjBillProgressBean {

    private Date startTime;
    private Date endTime;
    private int total;
    private int wait;
    /**
     * Stored as given; it is not computed from total, success or fail.
     */
    private int progress;
    private int otherTotal;
    private int success;
    private int fail;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getWait() {
        return wait;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getOtherTotal() {
        return otherTotal;
    }

    public void setOtherTotal(int otherTotal) {
        this.otherTotal = otherTotal;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
