// Stand-in for the host platform: queries on the store's tables.
package kd.bos.servicehelper;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.find(entityName, pk) != null;
    }
}
