// Stand-in for the host platform: a query filter, evaluated in memory on the store's rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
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

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(true, filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(false, filter));
        return this;
    }

    /**
     * The filters joined to this one, in the order they were joined.
     */
    public List<QFilterNest> getNests(boolean withChildren) {
        if (!withChildren) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /**
     * Evaluates the filter on one row; joined filters are applied from left to right.
     */
    public boolean test(Map<String, Object> row) {
        // Matching happens in memory on the row map, so types, nulls and text order follow the
        // Java rules in same, order and like, not the database rules that a platform query would
        // use.
        boolean ret = compare(read(row, property));
        for (QFilterNest nest : nests) {
            ret = nest.isAnd() ? ret && nest.getFilter().test(row) : ret || nest.getFilter().test(row);
        }
        return ret;
    }

    private static Object read(Map<String, Object> row, String property) {
        if (row.containsKey(property) || !property.contains(".")) {
            return row.get(property);
        }
        Object head = row.get(property.substring(0, property.indexOf('.')));
        if (head instanceof Map) {
            return read((Map<String, Object>) head, property.substring(property.indexOf('.') + 1));
        }
        return head;
    }

    private boolean compare(Object actual) {
        String op = cp.trim().toLowerCase();
        if (value instanceof QEmptyValue) {
            boolean empty = actual == null || actual.toString().trim().isEmpty();
            return "=".equals(op) || "is null".equals(op) ? empty : !empty;
        }
        switch (op) {
            case "=":
                return same(actual, value);
            case "<>":
            case "!=":
                return !same(actual, value);
            case "in":
                return contains(value, actual);
            case "not in":
                return !contains(value, actual);
            case "like":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "ftlike":
                return actual != null && value != null && actual.toString().contains(value.toString().split("#")[0]);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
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

    private static boolean contains(Object values, Object actual) {
        Collection<?> items;
        if (values instanceof Collection) {
            items = (Collection<?>) values;
        } else if (values instanceof Object[]) {
            items = Arrays.asList((Object[]) values);
        } else {
            items = Arrays.asList(values);
        }
        for (Object item : items) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(nest.isAnd() ? " and (" : " or (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest {

        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
