/*
 * Immutable key for looking up exchange rates, suited to hash maps. Two keys are equal only when
 * the source currency, target currency, date and rate table all match.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.util.Objects;

/**
 * 汇率查询键：原币、目标币、日期和汇率表
 */
public class ExRateKey {

    private final long fromCurrencyId;
    private final long toCurrencyId;
    private final long dateMillis;
    private final long exctableId;

    public ExRateKey(long fromCurrencyId, long toCurrencyId, long dateMillis, long exctableId) {
        this.fromCurrencyId = fromCurrencyId;
        this.toCurrencyId = toCurrencyId;
        this.dateMillis = dateMillis;
        this.exctableId = exctableId;
    }

    public long getFromCurrencyId() {
        return fromCurrencyId;
    }

    public long getToCurrencyId() {
        return toCurrencyId;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public long getExctableId() {
        return exctableId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExRateKey)) {
            return false;
        }
        ExRateKey key = (ExRateKey) other;
        // The date is compared to the exact millisecond. Two instants on the same day but at
        // different times give different keys.
        return fromCurrencyId == key.fromCurrencyId && toCurrencyId == key.toCurrencyId && dateMillis == key.dateMillis
            && exctableId == key.exctableId;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal keys always land in the
        // same bucket.
        return Objects.hash(fromCurrencyId, toCurrencyId, dateMillis, exctableId);
    }
}
