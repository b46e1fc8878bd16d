/*
 * Stand-in for the host platform's entry: a list of rows of one entry type; addNew() appends a
 * row with its own id and the next seq.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", Store.nextId());
        row.set("seq", (long) size() + 1);
        add(row);
        return row;
    }
}
