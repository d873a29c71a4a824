// Stand-in for the host platform: a field of an entity, made from its layout
// ({"type": "TextProp", "displayName": ..., "alias": ..., "tableGroup": ..., other marks}).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public abstract class FieldProp implements IDataEntityProperty, IFieldHandle {

    private String name;
    private String alias;
    private IDataEntityType parent;
    private Object tableGroup;
    private LocaleString displayName;
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public static FieldProp create(String name, IDataEntityType parent, JSONObject layout) {
        String type = layout.getString("type");
        FieldProp prop;
        try {
            prop = (FieldProp) Class.forName(FieldProp.class.getPackage().getName() + "." + type).newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException(String.format("field %s: unknown type %s", name, type), e);
        }
        prop.name = name;
        prop.parent = parent;
        prop.alias = layout.getString("alias");
        prop.tableGroup = layout.get("tableGroup");
        prop.displayName = EntityMetadataCache.displayName(layout.get("displayName"));
        for (Map.Entry<String, Object> entry : layout.entrySet()) {
            if (!"type".equals(entry.getKey()) && !"alias".equals(entry.getKey())
                && !"tableGroup".equals(entry.getKey()) && !"displayName".equals(entry.getKey())) {
                prop.customProperties.put(entry.getKey(), entry.getValue());
            }
        }
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getTableGroup() {
        return tableGroup;
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }
}
