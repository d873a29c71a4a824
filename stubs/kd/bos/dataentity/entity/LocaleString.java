// Stand-in for the host platform: a language-to-text map, so that it serializes as one and a
// language map reads back as one.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString ret = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                ret.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return ret;
    }

    /**
     * The text of the current language, else of zh_CN, else the first one given.
     */
    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().toString());
        if (value == null) {
            value = get("zh_CN");
        }
        if (value == null) {
            for (String v : values()) {
                if (v != null) {
                    return v;
                }
            }
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
