/*
 * Converts loose values to BigDecimal so callers need no null checks.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 转为 BigDecimal，null 或空文本为 0
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types are parsed from their trimmed text; non-numeric text makes the BigDecimal
        // constructor throw NumberFormatException.
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static BigDecimal getNullToZero(DynamicObject obj, String key) {
        // A null object or a null field value both give zero.
        return obj == null ? BigDecimal.ZERO : toBigDecimal(obj.get(key));
    }
}
