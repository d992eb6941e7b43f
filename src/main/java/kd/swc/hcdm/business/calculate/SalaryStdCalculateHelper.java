/*
 * Static BigDecimal formulas for salary standard metrics (ratio to the midpoint, position within
 * the band, and conversion between a percentage and an amount). Each method returns null when an
 * input is null or a divisor would be zero, instead of throwing. Percentages are multiplied by 100
 * before dividing, and every result is rounded to scale 2 with HALF_UP.
 */
package kd.swc.hcdm.business.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 薪酬标准计算：薪酬比率、薪酬渗透率，以及幅度与金额的换算；结果为百分数，缺少数据时为 null
 */
public final class SalaryStdCalculateHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    private SalaryStdCalculateHelper() {
    }

    /**
     * 薪酬比率 = 金额 / (标准中位值 × 系数) × 100
     */
    public static BigDecimal calcSalaryRatioNew(BigDecimal amount, BigDecimal middle, BigDecimal coefficient) {
        if (amount == null || middle == null || coefficient == null) {
            return null;
        }
        // Worked example: amount 5500, middle 5000, coefficient 1.1 gives base 5500.0, and 550000
        // / 5500.0 = 100.00. A zero base returns null so that divide cannot throw
        // ArithmeticException.
        BigDecimal base = middle.multiply(coefficient);
        return base.signum() == 0 ? null : amount.multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP);
    }

    /**
     * 薪酬渗透率 = (金额 − 标准下限 × 系数) / ((标准上限 − 标准下限) × 系数) × 100
     */
    public static BigDecimal calcSalaryPermeability(BigDecimal amount, BigDecimal min, BigDecimal max,
        BigDecimal coefficient) {
        if (amount == null || min == null || max == null || coefficient == null) {
            return null;
        }
        // Example: min 4000, max 6000, coefficient 1, amount 5000 gives (5000 − 4000) × 100 / 2000
        // = 50.00. An amount outside the band yields a value below 0 or above 100.
        BigDecimal width = max.subtract(min).multiply(coefficient);
        if (width.signum() == 0) {
            return null;
        }
        return amount.subtract(min.multiply(coefficient)).multiply(HUNDRED).divide(width, 2, RoundingMode.HALF_UP);
    }

    /**
     * 幅度 = 金额 / 基数 × 100
     */
    public static BigDecimal calcRangeWithAmount(BigDecimal base, BigDecimal amount) {
        if (base == null || amount == null || base.signum() == 0) {
            return null;
        }
        return amount.multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP);
    }

    /**
     * 金额 = 基数 × 幅度 / 100
     */
    public static BigDecimal calcAmountWithRange(BigDecimal base, BigDecimal range) {
        if (base == null || range == null) {
            return null;
        }
        // Division is by the constant 100, so only nulls need guarding. Example: base 8000, range
        // 12.5 gives 1000.00.
        return base.multiply(range).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }
}
