// Stand-in of the host platform (not the real one): an entry (child rows) of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final EntityType itemType;
    private final int pageRows;

    public EntryProp(String name, EntityType itemType, int pageRows) {
        this.name = name;
        this.itemType = itemType;
        this.pageRows = pageRows;
    }

    public String getName() {
        return name;
    }

    public EntityType getItemType() {
        return itemType;
    }

    public int getPageRows() {
        return pageRows;
    }

    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDynamicObjectCollection(name);
    }

    @Override
    public String toString() {
        return "entry " + name;
    }
}
