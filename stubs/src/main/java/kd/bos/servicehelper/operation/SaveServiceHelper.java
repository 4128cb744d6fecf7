// Stand-in of the host platform (not the real one): stores objects without running an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    /** Stores the objects (ids assigned on them) and returns them. */
    public static Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return objs;
    }

    public static void update(DynamicObject... objs) {
        Store.save(objs);
    }
}
