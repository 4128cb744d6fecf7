// Stand-in of the host platform (not the real one): a query condition and its "and" chain, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Evaluates a condition in memory on stored objects instead of building a database query: test
 * resolves the property path through Store, holds if any resolved value matches (for ftlike, in
 * any of the comma-separated fields), then also requires every filter added by and. Comparison
 * takes numbers by value, booleans against "1"/"0", dates as dates, enums by name, a DynamicObject
 * by its pk, and anything else as strings; an unknown operator throws when tested.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    /** cp: = != in "not in" > >= < <= ftlike; "in" takes a Collection or an array. */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the chain on a header; rows maps an entry path to the entry row a query row stands for. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean ok = false;
        // a path through an entry without a row in rows gives a list: it holds when any value matches
        for (String field : "ftlike".equals(cp) ? property.split(",") : new String[]{property}) {
            Object v = Store.resolve(obj, field, rows);
            for (Object fv : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
                ok |= match(fv);
            }
        }
        for (QFilter f : ands) {
            ok = ok && f.test(obj, rows);
        }
        return ok;
    }

    private boolean match(Object fv) {
        switch (cp) {
            case "=": return compare(fv, value) == 0;
            case "!=": return compare(fv, value) != 0;
            case "in": return in(fv);
            case "not in": return !in(fv);
            case ">": return fv != null && compare(fv, value) > 0;
            case ">=": return fv != null && compare(fv, value) >= 0;
            case "<": return fv != null && compare(fv, value) < 0;
            case "<=": return fv != null && compare(fv, value) <= 0;
            case "ftlike":
                for (Object t : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
                    if (fv != null && t != null && fv.toString().toLowerCase().contains(t.toString().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            default: throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private boolean in(Object fv) {
        Collection<?> c = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object v : c) {
            if (compare(fv, v) == 0) {
                return true;
            }
        }
        return false;
    }

    // 0 when equal: numbers by value, booleans against "1"/"0", dates as dates, a DynamicObject by its pk
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a instanceof Enum ? a.toString() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b instanceof Enum ? b.toString() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a).equals(bool(b)) ? 0 : 1;
        }
        BigDecimal x = num(a), y = num(b);
        if ((a instanceof Number || b instanceof Number) && x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static String bool(Object v) {
        String s = v.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s) ? "1" : "false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty() ? "0" : s;
    }

    private static BigDecimal num(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        String s = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (QFilter f : ands) {
            s += " and " + f;
        }
        return s;
    }
}
