/*
 * Holds the outcome of one file version lookup. It echoes the unionId, file id, number and date of
 * the query. It holds the file version and the salary-structure version found for that date, and
 * the not-found reason when there is no version. All fields are plain setters, so consistency
 * between them is up to whoever fills the result.
 */
package kd.sdk.swc.hcdm.common.adjfile;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案版本匹配结果：日期下有效的档案版本和薪酬体系版本，没有时为 null
 */
public class AdjfileMatchResult {

    /**
     * Same unionId as the matching AdjFileMatchParam, to pair a result with its query.
     */
    private String unionId;
    /**
     * Primitive long, 0 when not set.
     */
    private long adjFileBoId;
    private String adjFileNumber;
    private Date bsed;
    /**
     * Null when no version matched; check the not-found enum in that case.
     */
    private DynamicObject adjfileVersion;
    private DynamicObject stdScmVersion;
    /**
     * Null when a version was found.
     */
    private AdjFileNotFoundErrorEnum adjfileNotFoundErrorEnum;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getAdjFileBoId() {
        return adjFileBoId;
    }

    public void setAdjFileBoId(long adjFileBoId) {
        this.adjFileBoId = adjFileBoId;
    }

    public String getAdjFileNumber() {
        return adjFileNumber;
    }

    public void setAdjFileNumber(String adjFileNumber) {
        this.adjFileNumber = adjFileNumber;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public DynamicObject getAdjfileVersion() {
        return adjfileVersion;
    }

    public void setAdjfileVersion(DynamicObject adjfileVersion) {
        this.adjfileVersion = adjfileVersion;
    }

    public DynamicObject getStdScmVersion() {
        return stdScmVersion;
    }

    public void setStdScmVersion(DynamicObject stdScmVersion) {
        this.stdScmVersion = stdScmVersion;
    }

    /**
     * @return 没有档案版本的原因，有档案版本时为 null
     */
    public AdjFileNotFoundErrorEnum getAdjfileNotFoundErrorEnum() {
        return adjfileNotFoundErrorEnum;
    }

    public void setAdjfileNotFoundErrorEnum(AdjFileNotFoundErrorEnum adjfileNotFoundErrorEnum) {
        this.adjfileNotFoundErrorEnum = adjfileNotFoundErrorEnum;
    }
}
