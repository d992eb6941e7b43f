/*
 * Looks up exchange rates for one calculation run and remembers them. getExRate checks a
 * per-instance map keyed by ExRateKey. On a miss, loadExRate tries the direct currency pair first
 * and then the reverse pair. Each lookup goes through latestRate, which queries the rate entity
 * and keeps the row with the latest effective date that is not after the key's date. Results are
 * cached even when no rate exists, so each key is queried at most once per instance.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 单据汇率：取汇率表（bd_exrate 的 exctable）中生效日期（effectdate）不晚于汇率日期的最近汇率。优先取原币到目标币的
 * 直接汇率（orgcur 到 cur，1 原币 = excval 目标币），没有时取反向的间接汇率。一次计算共用一个实例，同一键只查一次。
 */
public class BillExRateManager {

    /**
     * 汇率
     */
    public static final String ENTITY_EXRATE = "bd_exrate";

    /**
     * Values are Optionals so that a "no rate" result can be stored. computeIfAbsent records no
     * mapping when the function returns null, so a null result would be queried again on every
     * call.
     */
    private final Map<ExRateKey, Optional<ExchangeRateInfo>> rates = new HashMap<>(8);

    /**
     * @param key 原币、目标币、日期和汇率表
     * @return 汇率，没有时为 null
     */
    public ExchangeRateInfo getExRate(ExRateKey key) {
        return rates.computeIfAbsent(key, BillExRateManager::loadExRate).orElse(null);
    }

    private static Optional<ExchangeRateInfo> loadExRate(ExRateKey key) {
        // Identical currencies return rate 1, flagged direct, without querying the table.
        if (key.getFromCurrencyId() == key.getToCurrencyId()) {
            return Optional.of(new ExchangeRateInfo(BigDecimal.ONE, Boolean.TRUE));
        }
        DynamicObject direct = latestRate(key.getExctableId(), key.getFromCurrencyId(), key.getToCurrencyId(), key.getDateMillis());
        if (direct != null) {
            return Optional.of(new ExchangeRateInfo(direct.getBigDecimal("excval"), Boolean.TRUE));
        }
        // Reverse lookup: this row's excval converts the target currency into the source currency.
        // It is therefore flagged FALSE, and convertAmountByExrate divides by it instead of
        // multiplying.
        DynamicObject indirect = latestRate(key.getExctableId(), key.getToCurrencyId(), key.getFromCurrencyId(), key.getDateMillis());
        if (indirect != null) {
            return Optional.of(new ExchangeRateInfo(indirect.getBigDecimal("excval"), Boolean.FALSE));
        }
        return Optional.empty();
    }

    private static DynamicObject latestRate(long exctableId, long orgCurrencyId, long currencyId, long dateMillis) {
        DynamicObject[] rows = new SWCDataServiceHelper(ENTITY_EXRATE).query("id,excval,effectdate", new QFilter[] {
            new QFilter("exctable.id", "=", exctableId), new QFilter("orgcur.id", "=", orgCurrencyId),
            new QFilter("cur.id", "=", currencyId), new QFilter("effectdate", "<=", new Date(dateMillis))});
        DynamicObject latest = null;
        for (DynamicObject row : rows) {
            // The query requests no ordering, so the rows are scanned for the latest effectdate.
            // The strict after() keeps the first row seen when two rows share the same date.
            if (latest == null || row.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = row;
            }
        }
        return latest;
    }
}
