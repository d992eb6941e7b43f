package kd.sdk.swc.hcdm.common.adjfile;

import java.util.Date;

/**
 * 按日期匹配档案版本的参数
 */
public class AdjFileMatchParam {

    private String unionId;
    private long adjFileBoId;
    private Date bsed;
    private Date bsled;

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

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }
}
