// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    IDataEntityType getParent();

    /**
     * The table group the property is stored in, null for the main table.
     */
    Object getTableGroup();

    /**
     * The marks the layout sets on the field besides its type, name, alias and table group.
     */
    Map<String, Object> getCustomProperties();
}
