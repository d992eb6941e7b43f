/*
 * Stand-in of the platform's data-set row: the values of one row by column name (case ignored).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores one row's values under upper-cased column names so lookups ignore case; typed getters
 * return null for absent values.
 */
public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toUpperCase(Locale.ROOT), value));
    }

    private Object get(String name) {
        return values.get(name.toUpperCase(Locale.ROOT));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
