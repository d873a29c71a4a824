// Stand-in for the host platform: a mobile toolbar item's metadata.
package kd.bos.metadata.form.mcontrol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

/**
 * Collects each set property in insertion order and builds a control map that copies them and adds
 * the dropdown items' own maps under "dropdownItems"; localized texts are stored as their locale
 * values.
 */
public class MBarItemAp {

    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height == null ? null : height.getLocaleValue());
    }

    public void setButtonStyle(int buttonStyle) {
        props.put("buttonStyle", buttonStyle);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    public void setImgHeight(String imgHeight) {
        props.put("imgHeight", imgHeight);
    }

    public void setImgWidth(String imgWidth) {
        props.put("imgWidth", imgWidth);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(props);
        List<Map<String, Object>> items = new ArrayList<>();
        for (DropdownItem item : dropdownItems) {
            items.add(item.createControl());
        }
        control.put("dropdownItems", items);
        return control;
    }
}
