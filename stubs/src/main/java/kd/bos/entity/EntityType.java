// Stand-in of the host platform (not the real one): the type of an entity, form or entry row.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType {
    private final String name;
    private final EntityType parent;
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public EntityType(String name, EntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public EntityType getParent() {
        return parent;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(props.values());
    }

    public IDataEntityProperty getProperty(String name) {
        return props.get(name);
    }

    public void addProperty(IDataEntityProperty p) {
        props.put(p.getName(), p);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        for (IDataEntityProperty p : props.values()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntryProp) p).getItemType().getAllEntities());
            }
        }
        return all;
    }

    @Override
    public String toString() {
        return name;
    }
}
