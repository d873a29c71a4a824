// Stand-in for the host platform: a mobile toolbar's metadata.
package kd.bos.metadata.form.mcontrol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a toolbar map of key, item style and each item's control map under "items".
 */
public class MToolbarAp {

    private String key;
    private int itemStyle;
    private final List<MBarItemAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    public List<MBarItemAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("itemStyle", itemStyle);
        List<Map<String, Object>> children = new ArrayList<>();
        for (MBarItemAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
