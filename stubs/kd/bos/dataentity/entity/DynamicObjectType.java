// Stand-in of the platform: the type of a record. A property maps to "" for a plain field, to the
// entity it refers to for a basedata field, or to the row type of an entry.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The entity that a basedata property refers to; null for other properties. */
    public String getRefEntity(String key) {
        Object property = properties.get(key);
        return property instanceof String && !"".equals(property) ? (String) property : null;
    }
}
