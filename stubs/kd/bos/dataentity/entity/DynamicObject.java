// Stand-in of the platform: a record of an entity, or a row of its entry, held in memory.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final DynamicObject parent;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Any key can be read or written here, and an unset one gives null, while the platform throws
     * for a property that the record's type does not declare.
     */
    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    /** The rows of an entry; an entry never set starts empty, with the row type its property declares. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key,
                k -> new DynamicObjectCollection((DynamicObjectType) type.getProperties().get(k), this));
    }
}
