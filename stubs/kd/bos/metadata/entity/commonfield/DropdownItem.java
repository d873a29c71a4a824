// Stand-in for the host platform: an item of a toolbar item's dropdown.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Turns its key and localized title into an ordered map.
 */
public class DropdownItem {

    private String key;
    private LocaleString title;

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("title", title == null ? null : title.getLocaleValue());
        return control;
    }
}
