// Stand-in for the host platform: loads data entities from the store's tables.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The rows that pass every filter, each with its id and the selected properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> ret = new ArrayList<>();
        // The whole table is scanned in memory on every call, whereas the platform would send the
        // filters to the database.
        for (Map<String, Object> row : DataStore.rows(entityName)) {
            if (!matches(row, filters)) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row.get("id"));
            for (String property : selectProperties.split(",")) {
                if (!property.trim().isEmpty()) {
                    values.put(property.trim(), row.get(property.trim()));
                }
            }
            ret.add(new DynamicObject(values));
        }
        return ret.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<String, Object> row = find(entityName, pk);
        return row == null ? null : new DynamicObject(new LinkedHashMap<>(row));
    }

    static Map<String, Object> find(String entityName, Object pk) {
        QFilter filter = new QFilter("id", "=", pk);
        for (Map<String, Object> row : DataStore.rows(entityName)) {
            if (filter.test(row)) {
                return row;
            }
        }
        return null;
    }

    static boolean matches(Map<String, Object> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
