// Stand-in of the host platform (not the real one): the rows of an entry or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final EntityType itemType;

    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    public EntityType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
