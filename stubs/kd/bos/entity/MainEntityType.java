// Stand-in for the host platform: the main entity type of a form, with all its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, LocaleString displayName) {
        super(name, displayName);
    }

    /**
     * Header and entry fields by key, in layout order.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
