// Stand-in for the workflow engine: small helpers over values and the store.
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.WfStore;

public class WfUtils {

    /**
     * The table that addLogByAppId appends to.
     */
    public static final String LOG_ENTITY = "wf_applog";

    /**
     * Empty: null, blank text, an empty collection, map or array, a zero number, or a locale string
     * with no text in any language.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof ILocaleString) {
            for (String value : ((ILocaleString) obj).values()) {
                if (!isEmpty(value)) {
                    return false;
                }
            }
            return true;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * Null, or an object whose text is blank.
     */
    public static boolean isEmptyString(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyForMap(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isEmptyForCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> collection) {
        return !isEmptyForCollection(collection);
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * "{key=value, ...}"; "" for null.
     */
    public static String mapToString(Map<?, ?> map) {
        return map == null ? "" : map.toString();
    }

    /**
     * Whether the entity's table has a row with this id.
     */
    public static boolean exist(String entityNumber, Object id) {
        return WfStore.find(entityNumber, id) != null;
    }

    /**
     * The name of the bos_user row; an empty locale string for an unknown user.
     */
    public static ILocaleString findUserName(Long userId) {
        Map<String, Object> user = WfStore.find("bos_user", userId);
        return WfStore.text(user == null ? null : user.get("name"));
    }

    /**
     * Appends a log row to wf_applog: entitynumber, operation, description, appid, userid, createdate.
     */
    public static void addLogByAppId(String entityNumber, String operation, String description, String appId) {
        Map<String, Object> row = new HashMap<>();
        row.put("entitynumber", entityNumber);
        row.put("operation", operation);
        row.put("description", description);
        row.put("appid", appId);
        row.put("userid", RequestContext.get().getUserId());
        row.put("createdate", new Date());
        WfStore.insert(LOG_ENTITY, row);
    }
}
