/*
 * Builds codes from today's date and a per-entity counter kept in memory; readCodeRule just calls
 * getCodeRule, so every call of either consumes a number.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编码规则：当天日期 yyyyMMdd + 4 位流水号（按实体在本程序内计数）
 */
public class CodeRuleUtil {

    private static final Map<String, AtomicInteger> SERIALS = new ConcurrentHashMap<>();

    public static String getCodeRule(String entity) {
        // computeIfAbsent with an AtomicInteger keeps concurrent callers from getting the same
        // number; the counter runs per entity since startup, apart from the date part.
        int serial = SERIALS.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", serial);
    }

    /**
     * 新单据取号，同样占用流水号，避免两张新单同号
     */
    public static String readCodeRule(String entity) {
        return getCodeRule(entity);
    }
}
