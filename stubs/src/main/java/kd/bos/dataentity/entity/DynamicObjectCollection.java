/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of one type, such as the rows of an entry; they know their type, so a new one can be added. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.itemType = type;
    }

    /** A new row of the item type, with its default values and empty entries. */
    public DynamicObject addNew() {
        DynamicObject row = itemType == null ? new DynamicObject(null) : host.Host.current().store().toObject(itemType, new java.util.LinkedHashMap<>(), 0);
        add(row);
        return row;
    }

    /** The rows' type: the one given, else that of the first row; null for an empty untyped collection. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType != null ? itemType : isEmpty() ? null : get(0).getDynamicObjectType();
    }

    public void beginInit() {
    }

    public void endInit() {
    }
}
