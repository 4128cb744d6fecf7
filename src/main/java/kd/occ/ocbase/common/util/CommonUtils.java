/*
 * Shared helpers: an operate option carrying a mutex variable, the channel-first row choice used
 * by price and order quantity lookups, and a broad emptiness test.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 带互斥锁的操作选项：同一单据同时只允许一个操作
     */
    public static OperateOption getMutexOperateOption() {
        OperateOption option = OperateOption.create();
        // Each call creates a fresh option with the variable set as the text "true".
        option.setVariableValue("mutex", "true");
        return option;
    }

    /**
     * 按渠道取规则行：渠道自己的行优先，其次为不限渠道（channel 为空）的第一行；都没有时为 null
     */
    public static DynamicObject getChannelRow(List<DynamicObject> rows, long channelId) {
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            long rowChannel = row.getLong("channel");
            // An exact channel match returns at once even after an unrestricted row was seen;
            // otherwise the first channel-0 row is kept. Example: rows for channels 0, 7, 0 give
            // the 7 row for channel 7 and the first row for channel 8.
            if (rowChannel == channelId) {
                return row;
            }
            if (rowChannel == 0L && found == null) {
                found = row;
            }
        }
        return found;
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
        // Other values, including whitespace-only text and zero numbers, are never empty.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
