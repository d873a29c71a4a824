// Stand-in for the workflow engine: reads and writes the engine's state rows in the store.
package kd.bos.workflow.engine.impl.persistence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public final class WfStore {

    private WfStore() {
    }

    public static QFilter eq(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    /**
     * The rows of the entity's table that pass every filter, in table order.
     */
    public static List<Map<String, Object>> select(String entity, QFilter... filters) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (Map<String, Object> row : DataStore.rows(entity)) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass = pass && filter.test(row);
            }
            if (pass) {
                ret.add(row);
            }
        }
        return ret;
    }

    public static boolean exists(String entity, QFilter... filters) {
        return !select(entity, filters).isEmpty();
    }

    /**
     * The row with this id, or null (also for a null or blank id).
     */
    public static Map<String, Object> find(String entity, Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        List<Map<String, Object>> rows = select(entity, eq("id", id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Appends the row, giving it a new id when it has none.
     */
    public static Map<String, Object> insert(String entity, Map<String, Object> row) {
        if (row.get("id") == null) {
            row.put("id", DataStore.newId());
        }
        DataStore.rows(entity).add(row);
        return row;
    }

    /**
     * Removes the rows that pass every filter; gives how many were removed.
     */
    public static int delete(String entity, QFilter... filters) {
        Set<Map<String, Object>> gone = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
        gone.addAll(select(entity, filters));
        DataStore.rows(entity).removeIf(gone::contains);
        return gone.size();
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String str(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean bool(Object value) {
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * A text or a language map as a locale string; an empty one for null.
     */
    @SuppressWarnings("unchecked")
    public static LocaleString text(Object value) {
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, ?>) value);
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    /**
     * A date, epoch milliseconds, or a text "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd"; null otherwise.
     */
    public static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return value == null ? null : new SimpleDateFormat(pattern).parse(value.toString());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
