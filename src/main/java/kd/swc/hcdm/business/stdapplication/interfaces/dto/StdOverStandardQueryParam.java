/*
 * Plain holder of the inputs for finding an over-standard type: coefficient, person range, table
 * id, item id, union id, amount and an optional exchange rate. It does no conversion or checking
 * itself.
 */
package kd.swc.hcdm.business.stdapplication.interfaces.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * 超标类型查询参数：金额为薪酬标准币种；给出汇率时金额为另一币种，按汇率折算为标准币种
 */
public class StdOverStandardQueryParam {

    /**
     * coefficientId and tabId are primitives, so they read 0 when never set.
     */
    private long coefficientId;
    private Map<Long, List<Long>> personRange;
    private long tabId;
    /**
     * itemId is a boxed Long, so it stays null when never set, unlike the primitive ids.
     */
    private Long itemId;
    private String unionId;
    private BigDecimal amount;
    private ExchangeRateInfo rateInfo;

    public long getCoefficientId() {
        return coefficientId;
    }

    public void setCoefficientId(long coefficientId) {
        this.coefficientId = coefficientId;
    }

    public Map<Long, List<Long>> getPersonRange() {
        return personRange;
    }

    public void setPersonRange(Map<Long, List<Long>> personRange) {
        this.personRange = personRange;
    }

    public long getTabId() {
        return tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ExchangeRateInfo getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(ExchangeRateInfo rateInfo) {
        this.rateInfo = rateInfo;
    }
}
