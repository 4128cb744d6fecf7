// Stand-in of the host platform (not the real one): flat queries and primary key look-ups over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    /** Flat rows keyed by the selected names (see Store.query). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters);
    }

    /** Ids (Long) of the matching objects ordered by id, at most top (top <= 0: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        // orderBy is ignored here, so the ids always come by id, unlike the platform, which orders
        // them by it.
        for (DynamicObject o : Store.loadAll(entity, filters)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
