/*
 * Input for matching a grade and rank by amount, where the amount is in the salary standard's
 * currency. unionId pairs the param with its result.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 按金额匹配薪等薪级的参数，金额为薪酬标准币种
 */
public class SalaryCountAmountMatchParam {

    private long stdTableId;
    private long itemId;
    /**
     * Spelled coeficientVid here, while SalaryStdMatchResultNew uses coefficientVid.
     */
    private long coeficientVid;
    /**
     * In the salary standard's currency; it is not converted here.
     */
    private BigDecimal amount;
    private String unionId;
    private String isMatchGradeRank;
    private String matchStrategy;
    /**
     * Long key to a list of Long ids.
     */
    private Map<Long, List<Long>> gradeRankInfo;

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

    public long getCoeficientVid() {
        return coeficientVid;
    }

    public void setCoeficientVid(long coeficientVid) {
        this.coeficientVid = coeficientVid;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getIsMatchGradeRank() {
        return isMatchGradeRank;
    }

    /**
     * Callers must use this exact spelling, setisMatchGradeRank, which differs in case from the
     * getter getIsMatchGradeRank.
     */
    public void setisMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public Map<Long, List<Long>> getGradeRankInfo() {
        return gradeRankInfo;
    }

    public void setGradeRankInfo(Map<Long, List<Long>> gradeRankInfo) {
        this.gradeRankInfo = gradeRankInfo;
    }
}
