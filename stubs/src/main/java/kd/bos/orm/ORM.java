// Stand-in of the host platform (not the real one): object-relational query entry point over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Flat rows of the selected fields (see Store.query); they come by id, the only order the project asks. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        // orderBy is ignored here and the rows always come by id, unlike the platform, which sorts
        // them by orderBy.
        return Store.query(entity, fields, filters);
    }
}
