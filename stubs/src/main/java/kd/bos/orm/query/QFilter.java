/*
 * Stand-in of the platform's query filter, evaluated for real on the store's records: a property
 * path, a comparison (=, !=, <>, >, <, >=, <=, in, not in, like, is null, is not null) and a value,
 * joined with others by and / or. and() and or() change the receiver, as the callers expect.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * test evaluates this condition on a record, then folds in each joined filter left to right with
 * no precedence, so a.or(b).and(c) means (a or b) and c. A path is split at dots and followed
 * through referenced records and through every row of an entry collection; a condition holds when
 * any reached value matches, and the negative comparisons (!=, <>, not in, is not null) invert
 * that, so != holds only when no row equals the value. A reference compares by its primary key,
 * and a missing path yields a single null.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    /** Joins the condition (property, comparison, value) with and. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder text = new StringBuilder(property + " " + cp + " " + shown);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(' ').append(nest[1]));
        return text.toString();
    }

    public boolean test(DynamicObject row) {
        boolean result = matches(values(row, property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values a path reaches: one for a header path, one a row for a path through an entry. */
    private static List<Object> values(Object from, String path) {
        List<Object> found = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            // a number written as the property, as in "1 != 1", stands for itself
            found.add(Long.valueOf(path));
            return found;
        }
        if (from instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) from).forEach(row -> found.addAll(values(row, path)));
        } else if (from instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) from;
            int dot = path.indexOf('.');
            if (dot < 0 || row.values().containsKey(path)) {
                found.add(row.get(path));
            } else {
                Object head = row.get(path.substring(0, dot));
                found.addAll(values(head, path.substring(dot + 1)));
            }
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        return found;
    }

    private boolean matches(List<Object> candidates) {
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp);
        boolean any = candidates.stream().anyMatch(this::matches);
        return negative != any;
    }

    private boolean matches(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(actual, value) == 0;
            case ">":
                return compare(actual, value) > 0;
            case "<":
                return compare(actual, value) < 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object each : items(value)) {
                    if (compare(actual, each) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches(pattern);
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual);
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long each : (long[]) value) {
                list.add(each);
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** Compares numbers as numbers, dates as dates, anything else as text; null before all. */
    private static int compare(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?") ? new BigDecimal((String) value) : null;
    }
}
