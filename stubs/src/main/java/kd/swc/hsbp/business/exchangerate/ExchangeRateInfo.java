/*
 * Stand-in of the salary platform's exchange rate between two currencies: the rate and how it is
 * quoted. A direct quote (true) means an amount in the source currency times the rate gives the
 * target currency; an indirect one means it is divided by the rate.
 */
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {

    private final BigDecimal exchangeRate;
    private final Boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }

    @Override
    public String toString() {
        return exchangeRate + (Boolean.TRUE.equals(quoteType) ? " direct" : " indirect");
    }
}
