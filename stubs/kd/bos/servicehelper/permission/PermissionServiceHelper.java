// Stand-in for the host platform: permission checks against the store's grant table
// "perm_grant" (rows of user, app, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
            .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        for (Map<String, Object> row : DataStore.rows("perm_grant")) {
            if (filter.test(row)) {
                return true;
            }
        }
        return false;
    }
}
