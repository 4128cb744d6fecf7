// Stand-in of the host platform (not the real one): loads and creates business objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    /** A new object of the entity with its defaults (id 0). */
    public static DynamicObject newDynamicObject(String entity) {
        Metadata m = Metadata.get(entity);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for entity '" + entity + "'");
        }
        return new DynamicObject(m.getEntityType());
    }

    /** The stored object (a copy), or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /** Whole objects matching the filters, by id; fields are not used to trim them. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        // fields is ignored here and whole objects come back, unlike the platform, which loads
        // only the selected fields.
        List<DynamicObject> l = Store.loadAll(entity, filters);
        return l.toArray(new DynamicObject[0]);
    }

    /** Loads the basedata that the objects refer to by pk (also in their entry rows). */
    public static void loadRefence(Object[] objs, EntityType type) {
        for (Object o : objs) {
            touch((DynamicObject) o);
        }
    }

    private static void touch(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    touch(row);
                }
            } else if (((FieldProp) p).isBasedata()) {
                o.get(p.getName());
            }
        }
    }
}
