/*
 * Null-tolerant string checks, joining and text-to-Long conversion.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as not empty here, unlike isNotNull.
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 非 null 且去空白后非空
     */
    public static boolean isNotNull(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static String join(String separator, String... items) {
        return String.join(separator, items);
    }

    /**
     * 文本数组转 Long 列表，空项跳过
     */
    public static List<Long> convertToLong(String[] values) {
        List<Long> list = new ArrayList<>();
        if (values != null) {
            for (String v : values) {
                if (isNotNull(v)) {
                    // Blank items are skipped but non-numeric ones make Long.valueOf throw; e.g.
                    // {" 12", "", null, "7"} gives [12, 7].
                    list.add(Long.valueOf(v.trim()));
                }
            }
        }
        return list;
    }
}
