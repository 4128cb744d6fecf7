package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 带互斥锁的操作选项：同一单据同时只允许一个操作
     */
    public static OperateOption getMutexOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex", "true");
        return option;
    }

    /**
     * null、空文本、空集合、空数组均视为空
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
