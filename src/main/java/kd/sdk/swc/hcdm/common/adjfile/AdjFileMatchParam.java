/*
 * Describes one lookup of a file version by date: the file id, an effective date, an end date and
 * whether a later-starting version may be taken. unionId lets the caller pair each param with its
 * result.
 */
package kd.sdk.swc.hcdm.common.adjfile;

import java.util.Date;

/**
 * 按日期匹配档案版本的参数
 */
public class AdjFileMatchParam {

    /**
     * Carried over to AdjfileMatchResult.unionId so results can be matched back to their params.
     */
    private String unionId;
    private long adjFileBoId;
    private Date bsed;
    private Date bsled;
    /**
     * Primitive, so it is false unless setMatchUnEffect(true) is called.
     */
    private boolean matchUnEffect;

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

    public boolean isMatchUnEffect() {
        return matchUnEffect;
    }

    /**
     * @param matchUnEffect 生效日期下没有有效版本时，是否取在生效日期之后、失效日期之前开始生效的版本
     */
    public void setMatchUnEffect(boolean matchUnEffect) {
        this.matchUnEffect = matchUnEffect;
    }
}
