// Stand-in for the host platform: text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
