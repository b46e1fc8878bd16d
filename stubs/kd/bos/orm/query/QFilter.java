/*
 * Stand-in for the host platform's query filter: compares the value at a property path (dotted
 * paths follow references and entry rows; a reference compares by its key) with =, !=, <, >,
 * <=, >=, in, not in, is null and is not null, and combines filters with and/or from left to
 * right. Numbers and flags (as 1 and 0) compare as numbers, other values by their text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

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

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record passes this filter and the ones joined to it. */
    public boolean test(DynamicObject record) {
        // The host turns filters into a database query instead. Here the joined filters are
        // applied one after another with no precedence, so a.and(b).or(c) means (a and b) or c.
        boolean pass = matches(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            pass = "and".equals(nest[0]) ? pass && next : pass || next;
        }
        return pass;
    }

    private boolean matches(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        for (Object actual : found) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection<?> rows) {
            for (Object row : rows) {
                collect(row, path, index, found);
            }
        } else if (index == path.length) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject record) {
            collect(record.get(path[index]), path, index + 1, found);
        } else {
            found.add(null);
        }
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "<":
                return order(actual) < 0;
            case ">":
                return order(actual) > 0;
            case "<=":
                return order(actual) <= 0;
            case ">=":
                return order(actual) >= 0;
            default:
                // The host also accepts other operators such as like. Here those fail with
                // IllegalArgumentException.
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection<?> many) {
            return new ArrayList<>(many);
        }
        if (value instanceof Object[] many) {
            return Arrays.asList(many);
        }
        return List.of(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private int order(Object actual) {
        if (actual == null || value == null) {
            return actual == value ? 0 : actual == null ? -1 : 1;
        }
        if (actual instanceof Date || value instanceof Date) {
            return host.Store.toDate(actual).compareTo(host.Store.toDate(value));
        }
        BigDecimal x = number(actual);
        BigDecimal y = number(value);
        return x != null && y != null ? x.compareTo(y) : actual.toString().compareTo(value.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean flag) {
            return flag ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String text && text.trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text.trim());
        }
        return null;
    }
}
