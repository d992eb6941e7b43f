/*
 * One element of the list that batchMatchStdTableWithAdjFile takes. It carries a file version id,
 * an item id, an effective date, a standard-scheme version id and a map of person property values.
 * The long fields default to 0 and the date and map to null until they are set.
 */
package kd.swc.hcdm.business.matchprop.entity;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 按档案版本匹配薪酬标准的参数
 */
public class MatchStdTableWithAdjFileParam {

    private long adjFileId;
    private long stdItemId;
    private Date bsed;
    private Map<Long, List<Long>> personPropValue;
    private long stdScmVid;

    public long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(long adjFileId) {
        this.adjFileId = adjFileId;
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

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller's changes to it alter this
     * parameter.
     */
    public Map<Long, List<Long>> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, List<Long>> personPropValue) {
        this.personPropValue = personPropValue;
    }

    /**
     * The standard-scheme version id, which is 0 until setStdScmVid is called.
     */
    public long getStdScmVid() {
        return stdScmVid;
    }

    public void setStdScmVid(long stdScmVid) {
        this.stdScmVid = stdScmVid;
    }
}
