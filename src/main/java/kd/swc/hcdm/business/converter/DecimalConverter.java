/*
 * Validates cell text for a numeric field configured with a range, precision and scale. checkType
 * only tests parsing. checkVal also enforces the integer-digit limit and the range, and each
 * failure adds its own error to the result. Parsing trims the text and accepts any BigDecimal
 * syntax, including exponents. Null or unparsable text counts as not numeric.
 */
package kd.swc.hcdm.business.converter;

import java.math.BigDecimal;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.validator.bean.ValidateResult;

/**
 * 数值字段的文本校验：是否为数值，以及是否在字段的取值范围、精度和小数位数之内
 */
public class DecimalConverter {

    private final String dataScope;

    private final int precision;

    private final int scale;

    /**
     * @param dataScope 取值范围，如 "[0,100]"，方括号含端点、圆括号不含，为空时不限
     * @param precision 精度（总位数）
     * @param scale     小数位数
     */
    public DecimalConverter(String dataScope, int precision, int scale) {
        this.dataScope = dataScope;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * @param text 单元格文本
     * @return 文本不是数值时失败
     */
    public ValidateResult checkType(String text) {
        ValidateResult result = new ValidateResult();
        if (parse(text) == null) {
            result.addError(String.format(Locale.ROOT, ResManager.loadKDString("“%s”不是数值", "DecimalConverter_0",
                "swc-hcdm-business"), text));
        }
        return result;
    }

    /**
     * @param text 数值文本
     * @return 超出取值范围或整数位数超出（精度 − 小数位数）时失败
     */
    public ValidateResult checkVal(String text) {
        ValidateResult result = new ValidateResult();
        BigDecimal value = parse(text);
        if (value == null) {
            // Non-numeric text returns only the type error, and the digit and range checks are
            // skipped.
            return checkType(text);
        }
        // Example: 12345.67 has precision 7 and scale 2, giving 5 integer digits. A field with
        // precision 6 and scale 2 allows 4, so it fails. For 0.05 the count is 1 − 2 = −1, which
        // never fails. The input's own number of decimals is not checked here.
        int integerDigits = value.precision() - value.scale();
        if (integerDigits > precision - scale) {
            result.addError(String.format(Locale.ROOT, ResManager.loadKDString("整数位数不能超过%s位", "DecimalConverter_1",
                "swc-hcdm-business"), precision - scale));
        }
        String scope = dataScope == null ? "" : dataScope.trim();
        // Range checking only runs when the scope has at least three characters and a comma.
        if (scope.length() > 2 && scope.contains(",")) {
            // For "[0,100)", the first and last characters are stripped and the rest is split,
            // giving "0" and "100", with 100 excluded. An empty bound, as in "(,100]", parses to
            // null and imposes no limit. "[0,]" splits into one element, so max is null.
            String[] bounds = scope.substring(1, scope.length() - 1).split(",");
            BigDecimal min = parse(bounds[0]);
            BigDecimal max = bounds.length > 1 ? parse(bounds[1]) : null;
            boolean belowMin = min != null && (scope.startsWith("[") ? value.compareTo(min) < 0 : value.compareTo(min) <= 0);
            boolean aboveMax = max != null && (scope.endsWith("]") ? value.compareTo(max) > 0 : value.compareTo(max) >= 0);
            if (belowMin || aboveMax) {
                result.addError(String.format(Locale.ROOT, ResManager.loadKDString("取值范围为%s", "DecimalConverter_2",
                    "swc-hcdm-business"), scope));
            }
        }
        return result;
    }

    private static BigDecimal parse(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
