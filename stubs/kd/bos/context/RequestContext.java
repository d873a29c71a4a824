// Stand-in for the host platform: the current request's user and language, from the data file's
// "context" ({"userId": "1001", "lang": "zh_CN"}).
package kd.bos.context;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.servicehelper.DataStore;

public class RequestContext {

    private final Map<String, Object> context;

    private RequestContext(Map<String, Object> context) {
        this.context = context;
    }

    public static RequestContext get() {
        return new RequestContext(DataStore.context());
    }

    public String getUserId() {
        Object userId = context.get("userId");
        return userId == null ? null : userId.toString();
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Lang getLang() {
        Object lang = context.get("lang");
        return lang == null ? Lang.zh_CN : Lang.valueOf(lang.toString());
    }
}
