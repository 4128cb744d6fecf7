/*
 * Runs a named operation on a single object, taking the entity name from the object's own type and
 * passing freshly created default options.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 对单据对象执行操作
 */
public class OperationUtil {

    public static OperationResult invokeOperation(DynamicObject obj, String operation) {
        return OperationServiceHelper.executeOperate(operation, obj.getDataEntityType().getName(),
                new DynamicObject[]{obj}, OperateOption.create());
    }
}
