// Stand-in of the platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    /** Adds an empty row; its seq is its place in the entry, counted from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType, parent);
        add(row);
        row.set("seq", size());
        return row;
    }
}
