// Stand-in for the host platform: users are rows of bos_user (id, name, avatar, enable).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /**
     * A known user whose enable flag is not off.
     */
    public static boolean isUserEnable(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && (user.get("enable") == null || user.getBoolean("enable"));
    }
}
